/*
 * Gathers one player's recognition evidence for a village from the shared kingdom state and that
 * player's quest data, and carries out completion requests from a server player. view and complete
 * first turn legacy staff-dialogue memories into MEET_ story deeds, marking quest state dirty when
 * anything changed. They then compute facts at the overworld's current game time with the current
 * route connections. view reports which requirements of the current level are still absent.
 * complete hands the facts to KingdomRecognition.complete and on success records story progress,
 * promotes the leader from milestone 2 on and messages the player.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class KingdomRecognitionService {
  private KingdomRecognitionService() {}

  /**
   * Passes no route connections, so this overload never yields ROUTE_AGREEMENT.
   */
  static Set<KingdomRecognition.Evidence> facts(LivingKingdomsState state, PlayerQuestData data, UUID village, long now) {
    return facts(state, data, village, now, List.of());
  }

  static Set<KingdomRecognition.Evidence> facts(LivingKingdomsState state, PlayerQuestData data, UUID village, long now,
                                                List<KingdomRouteConnections.Connection> routeConnections) {
    // Runs before any hasProject check so legacy-seen staff already count toward VOICES; the
    // return value is dropped here, so marking quest data dirty is left to callers.
    migrateStaffMemories(state, data, village);
    EnumSet<KingdomRecognition.Evidence> facts = EnumSet.noneOf(KingdomRecognition.Evidence.class);
    // Needs exactly three founding residents, not at least three.
    if (state.founding().residents(village).size() == 3)
      facts.add(KingdomRecognition.Evidence.POPULATION);
    // Each building role with an official anchor that may still continue adds the Evidence
    // constant of the same name; a role name with no matching constant makes valueOf throw.
    for (BuildingScanner.Role role : BuildingScanner.Role.values())
      state.anchors().official(village, role).filter(a -> state.anchors().mayContinue(a.id(), now))
          .ifPresent(a -> facts.add(KingdomRecognition.Evidence.valueOf(role.name())));
    // met reads only the player's recorded MEET deed for this village, and VOICES needs all three.
    if (met(state, data, village, KingdomPersonRegistry.Role.LEADER, KingdomStoryProgress.Deed.MEET_LEADER)
        && met(state, data, village, KingdomPersonRegistry.Role.INNKEEPER, KingdomStoryProgress.Deed.MEET_INNKEEPER)
        && met(state, data, village, KingdomPersonRegistry.Role.STOREKEEPER, KingdomStoryProgress.Deed.MEET_STOREKEEPER))
      facts.add(KingdomRecognition.Evidence.VOICES);
    if (KingdomStoryProgress.hasProject(data, village, KingdomStoryProgress.Deed.MARKET_TRADE)) facts.add(KingdomRecognition.Evidence.TRADE);
    if (KingdomStoryProgress.hasProject(data, village, KingdomStoryProgress.Deed.STORE_DELIVERY)) facts.add(KingdomRecognition.Evidence.FREIGHT);
    // Thresholds are cumulative: with 4 usable places the market adds TWO_STANDS, THREE_STANDS and
    // FOUR_STANDS but not FIVE_STANDS.
    state.anchors().official(village, BuildingScanner.Role.MARKET).ifPresent(anchor -> {
      int usable = state.marketPlaces().usable(anchor.id(), now).size();
      if (usable >= 2) facts.add(KingdomRecognition.Evidence.TWO_STANDS);
      if (usable >= 3) facts.add(KingdomRecognition.Evidence.THREE_STANDS);
      if (usable >= 4) facts.add(KingdomRecognition.Evidence.FOUR_STANDS);
      if (usable >= 5) facts.add(KingdomRecognition.Evidence.FIVE_STANDS);
    });
    // Needs an open visit with a trader who has a market-day place now and whose person has a body
    // and is present or visiting.
    if (state.markets().visit(village).filter(visit -> visit.open() && visit.traders().stream().anyMatch(trader ->
        state.marketDays().place(village, trader.person(), now).isPresent()
            && state.people().person(trader.person()).filter(person -> person.body() != null
            && (person.presence() == KingdomPersonRegistry.Presence.PRESENT
            || person.presence() == KingdomPersonRegistry.Presence.VISITING)).isPresent())).isPresent())
      facts.add(KingdomRecognition.Evidence.ACTIVE_VISIT);
    // Distinct partner villages over all signed contracts of any type; being a set, two deals with
    // one partner count once toward TWO_PAIRS.
    Set<UUID> agreements = new HashSet<>();
    for (KingdomDiplomacy.View deal : state.diplomacy().contracts(village))
      if (deal.status() == KingdomDiplomacy.Status.SIGNED) {
        // A contract may list this village on either side, and the partner is the other one.
        UUID remote = deal.left().equals(village) ? deal.right() : deal.left();
        agreements.add(remote);
        if (deal.type() == KingdomDiplomacy.Type.FRIENDSHIP && state.diplomacy().met(deal))
          facts.add(KingdomRecognition.Evidence.MEETING);
        // Only a non-friendship deal backed by an active route joining both villages counts as a
        // route agreement.
        if (deal.type() != KingdomDiplomacy.Type.FRIENDSHIP
            && routeConnections.stream().anyMatch(connection -> connection.active()
            && connection.joins(village, remote))) {
          facts.add(KingdomRecognition.Evidence.ROUTE_AGREEMENT);
        }
      }
    if (agreements.size() >= 2) facts.add(KingdomRecognition.Evidence.TWO_PAIRS);
    if (state.relations().hasAid(village)) facts.add(KingdomRecognition.Evidence.AID);
    if (state.worksites().valid(village, now)) facts.add(KingdomRecognition.Evidence.WORKSITE);
    // Immutable copy, so callers cannot change the evidence used for completion.
    return Set.copyOf(facts);
  }

  private static boolean met(LivingKingdomsState state, PlayerQuestData data, UUID village,
                             KingdomPersonRegistry.Role role, KingdomStoryProgress.Deed deed) {
    return KingdomStoryProgress.hasProject(data, village, deed);
  }

  /**
   * Returns true when a snapshot or a new project record changed the quest data, telling the
   * caller to mark QuestState dirty; null data changes nothing.
   */
  private static boolean migrateStaffMemories(LivingKingdomsState state, PlayerQuestData data, UUID village) {
    if (data == null) return false;
    boolean changed = KingdomStaffDialogue.snapshotLegacy(data);
    for (KingdomPersonRegistry.Role role : List.of(KingdomPersonRegistry.Role.LEADER,
        KingdomPersonRegistry.Role.INNKEEPER, KingdomPersonRegistry.Role.STOREKEEPER)) {
      var staff = state.people().staff(village, role);
      if (staff.isPresent() && KingdomStaffDialogue.legacySeen(data, staff.get().id()))
        changed |= KingdomStoryProgress.recordProject(data, village,
            KingdomStoryProgress.Deed.valueOf("MEET_" + role.name()),
            "legacy-dialogue:" + staff.get().id(), true);
    }
    return changed;
  }

  /**
   * Lists unmet conversations as lower-case role names, e.g. a missing MEET_INNKEEPER gives
   * innkeeper.
   */
  static List<String> missingConversations(PlayerQuestData data, UUID village) {
    return Stream.of(KingdomStoryProgress.Deed.MEET_LEADER, KingdomStoryProgress.Deed.MEET_INNKEEPER,
            KingdomStoryProgress.Deed.MEET_STOREKEEPER)
        .filter(deed -> !KingdomStoryProgress.hasProject(data, village, deed))
        .map(deed -> deed.name().substring("MEET_".length()).toLowerCase(Locale.ROOT)).toList();
  }

  public static BuildingPayloads.Recognition view(ServerPlayer player, UUID village) {
    LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
    PlayerQuestData data = QuestState.get(player.level().getServer()).getPlayerData(player.getUUID());
    if (migrateStaffMemories(state, data, village)) QuestState.get(player.level().getServer()).setDirty();
    int level = state.recognition().level(village);
    Set<KingdomRecognition.Evidence> facts = facts(state, data, village,
        player.level().getServer().overworld().getGameTime(), KingdomRouteConnections.read(player.level().getServer()));
    // Requirements of the current level minus present facts, lower-cased and sorted; at level 5
    // the set is empty, so nothing is missing.
    List<String> missing = KingdomRecognition.requirements(level).stream().filter(evidence -> !facts.contains(evidence))
        .map(evidence -> evidence.name().toLowerCase(Locale.ROOT)).sorted().toList();
    return new BuildingPayloads.Recognition(state.recognition().revision(village), level, missing,
        state.recognition().readOnly(), missingConversations(data, village));
  }

  public static boolean complete(ServerPlayer player, UUID village, long villageRevision,
                                 long recognitionRevision, int milestone) {
    MinecraftServer server = player.level().getServer();
    // Refuses calls from any other thread, because the shared state is read and changed below.
    if (!server.isSameThread()) return false;
    LivingKingdomsState state = LivingKingdomsState.get(server);
    QuestState quests = QuestState.get(server);
    PlayerQuestData data = quests.getPlayerData(player.getUUID());
    if (migrateStaffMemories(state, data, village)) quests.setDirty();
    // Evidence is recomputed on the server here, and KingdomRecognition.complete also checks
    // permission and both revisions.
    if (!state.recognition().complete(player.getUUID(), village, villageRevision, recognitionRevision, milestone,
        facts(state, data, village, server.overworld().getGameTime(), KingdomRouteConnections.read(server)))) return false;
    // The first recognition also records the story's FIRST_PROJECT deed, keyed by village and
    // level 1.
    if (milestone == 0)
      KingdomStoryService.recordConfirmed(player.level(), player, village,
          KingdomStoryProgress.Deed.FIRST_PROJECT, "recognition:" + village + ":1");
    // From milestone 2 on, the village leader is ensured and promoted at its current revision.
    if (milestone >= 2)
      state.people().ensure(village, KingdomPersonRegistry.Role.LEADER, 0)
          .ifPresent(leader -> state.people().promote(leader.id(), leader.revision()));
    // complete already required the village to exist, so orElseThrow finds it; the level shown is
    // the new one, milestone + 1.
    player.sendSystemMessage(Component.translatable("message.village-quest.recognition.earned",
        state.village(village).orElseThrow().name(),
        Component.translatable("screen.village-quest.building.recognition_level." + (milestone + 1)), milestone + 1));
    return true;
  }
}
