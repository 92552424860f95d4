/*
 * Runs a player's invite, finish or cancel action on a friendship meeting held at a village's
 * official council, on the server thread only. Each action first requires the relation's revision
 * to equal the given generation and the player to stand within 8 blocks of a council allowed to
 * spawn. Invite and cancel discard the friend village leader's body on success. Finishing also
 * requires both leaders alive, awake, available, visible to the player, within set distances and
 * on walkable council blocks, and announces the signed meeting through the home leader.
 */
package de.raldaro.kingdom;

import de.raldaro.entity.KingdomNpcEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Friendship meetings a player invites, cancels or completes at a village council. */
final class NativeKingdomMeetings {
  private NativeKingdomMeetings() {}

  /**
   * action 0 invites, 1 finishes and 2 cancels; any other value returns false. generation must
   * equal the relation's revision.
   */
  static boolean act(ServerPlayer owner, UUID village, UUID friend, long generation, int action) {
    if (!(owner.level() instanceof ServerLevel world)
        || !world.getServer().isSameThread()
        || action < 0
        || action > 2) return false;
    LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
    KingdomDiplomacy diplomacy = state.diplomacy();
    Optional<KingdomDiplomacy.View> relation =
        diplomacy.between(village, friend, KingdomDiplomacy.Type.FRIENDSHIP);
    Optional<KingdomAnchorRegistry.AnchorView> council =
        state.anchors().official(village, BuildingScanner.Role.COUNCIL);
    long time = world.getServer().overworld().getGameTime();
    if (relation.isEmpty()
        || relation.get().revision() != generation
        || council.isEmpty()
        || !council.get().dimension().equals(world.dimension().identifier().toString())
        || owner.blockPosition().distSqr(council.get().position()) > 64D
        || !state.anchors().maySpawn(council.get().id(), time)) return false;
    // The visitor is the body of the friend village's leader; it may be null.
    Optional<KingdomPersonRegistry.View> remote =
        state.people().ensure(friend, KingdomPersonRegistry.Role.LEADER, 0);
    if (remote.isEmpty()) return false;
    UUID visitor = remote.get().body();
    if (action == 0) {
      boolean invited = diplomacy.invite(
          owner.getUUID(), relation.get().id(), generation, village, time).isPresent();
      if (invited) discard(world, visitor);
      return invited;
    }
    if (action == 2) {
      boolean cancelled =
          diplomacy.cancelMeeting(owner.getUUID(), relation.get().id(), generation, village);
      if (cancelled) discard(world, visitor);
      return cancelled;
    }
    Optional<KingdomPersonRegistry.View> appointed =
        state.people().ensure(village, KingdomPersonRegistry.Role.LEADER, 0);
    Optional<BuildingScanner.Report> report = state.anchors().report(council.get().id());
    // Distance limits are squared: player within 8 blocks of each leader, leaders within 6 blocks
    // of each other.
    if (appointed.isEmpty()
        || report.isEmpty()
        || appointed.get().body() == null
        || visitor == null
        || !(world.getEntity(appointed.get().body()) instanceof KingdomNpcEntity leader)
        || !(world.getEntity(visitor) instanceof KingdomNpcEntity drawn)
        || !leader.isAlive()
        || !drawn.isAlive()
        || leader.isSleeping()
        || drawn.isSleeping()
        || KingdomNpcService.available(world, leader).isEmpty()
        || KingdomNpcService.available(world, drawn).isEmpty()
        || owner.distanceToSqr(leader) > 64D
        || owner.distanceToSqr(drawn) > 64D
        || leader.distanceToSqr(drawn) > 36D
        || !owner.hasLineOfSight(leader)
        || !owner.hasLineOfSight(drawn)
        || !report.get().walkable().contains(leader.blockPosition())
        || !report.get().walkable().contains(drawn.blockPosition())) return false;
    // repairMeeting is asked before finishMeeting and its answer only picks the message key.
    boolean repair = diplomacy.repairMeeting(relation.get());
    boolean sealed = diplomacy.finishMeeting(owner.getUUID(), relation.get().id(), generation,
        village, leader.getUUID(), drawn.getUUID(), time);
    if (sealed) {
      NativeNpcActivities.say(world, leader, Component.translatable(
          repair ? "message.village-quest.kingdom.meeting_repair"
              : "message.village-quest.kingdom.meeting_signed",
          leader.getDisplayName(), drawn.getDisplayName(),
          state.village(village).orElseThrow().name(), state.village(friend).orElseThrow().name()));
      discard(world, visitor);
    }
    return sealed;
  }

  /**
   * Does nothing for a null UUID or a body that is not a loaded kingdom NPC in this world.
   */
  private static void discard(ServerLevel world, UUID visitor) {
    if (visitor != null
        && world.getEntity(visitor) instanceof KingdomNpcEntity body) body.discard();
  }
}
