/*
 * Runs per-player supply crises between a council village the player manages and a partner village
 * tied to it by a signed supply contract. observe is the entry point that fires near a council. It
 * checks that the player is safe, that chunks are loaded and that no hostile monster is near. It
 * then advances any crisis already running and may settle it, and otherwise hands off to consider
 * to open a new one. view, choose and talk serve the council screen and leader conversations. Each
 * of them reads and changes the shared LivingKingdomsState, and repair re-checks the amends
 * condition after every change.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.quest.WorldNewsService;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageCondition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

final class KingdomCrisisService {
    private KingdomCrisisService() {}

    /**
     * A village counts as short while it is in either CRISIS or STRAINED. Every other condition
     * counts as supplied.
     */
    private static boolean shortage(VillageCondition condition) {
        return condition == VillageCondition.CRISIS || condition == VillageCondition.STRAINED;
    }

    static void observe(ServerPlayer player) {
        ServerLevel world = player.level();
        MinecraftServer server = world.getServer();
        // Off the server thread this returns without touching any state, so the shared kingdom
        // state is only changed from the main thread.
        if (!server.isSameThread()) return;
        LivingKingdomsState state = LivingKingdomsState.get(server);
        long now = server.overworld().getGameTime();
        // Skips while the crisis store is read-only or the player is dead, spectating, sleeping or
        // hurt. It also skips when a mob hit the player less than 200 ticks ago: a hit at tick
        // 1000 still blocks a check at tick 1150.
        if (state.crises().readOnly() || !player.isAlive() || player.isSpectator()
                || player.isSleeping() || player.hurtTime > 0
                || player.getLastHurtByMob() != null
                    && player.tickCount - player.getLastHurtByMobTimestamp() < 200)
            return;
        // Read before the anchor filter, so the councils of both villages in a running crisis
        // qualify even when the player cannot manage the partner.
        Optional<KingdomCrisis.View> initial = state.crises().current(player.getUUID());
        // Keeps council anchors returned by near that may spawn now and that either belong to the
        // current crisis or are manageable by the player. The closest one by squared distance
        // wins.
        Optional<KingdomAnchorRegistry.AnchorView> anchorCandidate = state.anchors()
                .near(world.dimension().identifier().toString(), player.blockPosition(), 64, 8)
                .stream()
                .filter(anchor -> anchor.role() == BuildingScanner.Role.COUNCIL
                        && state.anchors().maySpawn(anchor.id(), now))
                .filter(anchor -> initial.filter(crisis -> crisis.host().equals(anchor.villageId())
                        || crisis.other().equals(anchor.villageId())).isPresent()
                        || state.canManageVillage(player.getUUID(), anchor.villageId()))
                .min(Comparator.comparingDouble(anchor -> anchor.position().distSqr(player.blockPosition())));
        if (anchorCandidate.isEmpty()) return;
        // The lambda gets chunk coordinates and multiplies them by 16 to check a block in that
        // chunk, so chunk x=3 tests block x=48.
        if (!NativeNpcPathPolicy.loaded(player.blockPosition(), 0, 12.0F, (x, z) ->
                world.hasChunkAt(new BlockPos(x * 16, player.blockPosition().getY(), z * 16)))) return;
        List<Monster> enemies = new ArrayList<>();
        // Gathers at most 16 hostile monsters within 12 blocks; a single one is enough to postpone
        // everything.
        world.getEntities(EntityTypeTest.forClass(Monster.class),
                new AABB(player.blockPosition()).inflate(12), NativeNpcActivities::hostile, enemies, 16);
        if (!enemies.isEmpty()) return;
        KingdomAnchorRegistry.AnchorView anchor = anchorCandidate.get();
        Optional<KingdomCrisis.View> current = initial;
        // Only a crisis involving this anchor's village, whose host the player manages, is
        // advanced here. Any other case goes to consider, which itself refuses while a crisis is
        // unfinished.
        if (current.filter(crisis -> crisis.host().equals(anchor.villageId())
                || crisis.other().equals(anchor.villageId())).isPresent()
                && state.canManageVillage(player.getUUID(), current.get().host())) {
            state.crises().advance(player.getUUID(), 20, true);
            repair(player);
            // Re-read because advance and repair may have changed the phase.
            current = state.crises().current(player.getUUID());
            // While OPEN or AID, the crisis settles on its own once the partner is no longer
            // short. A loyalty crisis also settles when the host has recovered.
            if (current.filter(crisis -> crisis.phase() == KingdomCrisis.Phase.OPEN
                    || crisis.phase() == KingdomCrisis.Phase.AID).isPresent()
                    && (KingdomMarketDemandService.current(player, current.get().other())
                        .filter(n -> !shortage(n.condition())).isPresent()
                        || current.get().kind() == KingdomCrisis.Kind.LOYALTY
                            && KingdomMarketDemandService.current(player, current.get().host())
                                .filter(n -> !shortage(n.condition())).isPresent()))
                state.crises().settleNaturally(player.getUUID());
            current = state.crises().current(player.getUUID());
            // An unfinished crisis ends the call here. Only a RESOLVED or LAPSED crisis, or none,
            // falls through, so a new crisis can open right after the old one ends.
            if (current.filter(crisis -> crisis.phase() != KingdomCrisis.Phase.RESOLVED
                    && crisis.phase() != KingdomCrisis.Phase.LAPSED).isPresent()) return;
        }
        consider(player, anchor.villageId());
    }

    static void consider(ServerPlayer player, UUID host) {
        MinecraftServer server = player.level().getServer();
        LivingKingdomsState state = LivingKingdomsState.get(server);
        // Refuses unless on the server thread, the player manages the host, the store is writable
        // and no crisis is still unfinished.
        if (!server.isSameThread() || !state.canManageVillage(player.getUUID(), host)
                || state.crises().readOnly()
                || state.crises().current(player.getUUID()).filter(crisis ->
                        crisis.phase() != KingdomCrisis.Phase.RESOLVED
                        && crisis.phase() != KingdomCrisis.Phase.LAPSED).isPresent()) return;
        // Partners are limited to villages the player knows, as derived from the player's quest
        // data.
        var known = KingdomDiplomacyService.contacts(state,
                QuestState.get(server).getPlayerData(player.getUUID()), host);
        for (KingdomDiplomacy.View deal : state.diplomacy().contracts(host)) {
            if (deal.type() != KingdomDiplomacy.Type.SUPPLY
                    || deal.status() != KingdomDiplomacy.Status.SIGNED) continue;
            // The partner is whichever side of the contract is not the host.
            UUID other = deal.left().equals(host) ? deal.right() : deal.left();
            if (known.stream().noneMatch(contact -> contact.id().equals(other))) continue;
            var need = KingdomMarketDemandService.current(player, other);
            if (need.isEmpty() || !shortage(need.get().condition())) continue;
            // The partner needs a leader; that leader's personality is stored with the crisis and
            // later picks the amends rule in repair. Without a leader, the next contract is tried.
            Optional<KingdomPersonRegistry.View> person = state.people()
                    .ensure(other, KingdomPersonRegistry.Role.LEADER, 0);
            if (person.isEmpty()) continue;
            // The host competes for the goods when it is itself short.
            boolean competing = KingdomMarketDemandService.current(player, host)
                    .filter(n -> shortage(n.condition())).isPresent();
            // A loyalty crisis needs a competing host plus a signed friendship with the partner
            // whose meeting has taken place. Otherwise a plain crisis starts, carrying the
            // competing flag.
            boolean loyalty = competing && state.diplomacy()
                    .between(host, other, KingdomDiplomacy.Type.FRIENDSHIP)
                    .filter(agreement -> agreement.status() == KingdomDiplomacy.Status.SIGNED
                            && state.diplomacy().met(agreement)).isPresent();
            Optional<KingdomCrisis.View> started = loyalty
                    ? state.crises().startLoyalty(player.getUUID(), host, other, need.get().need(),
                            need.get().cyclesCompleted(), person.get().personality())
                    : state.crises().start(player.getUUID(), host, other, need.get().need(),
                            need.get().cyclesCompleted(), person.get().personality(), competing);
            // The first crisis that starts ends the loop, so one call opens at most one crisis. A
            // start that returns empty moves on to the next contract.
            if (started.isPresent()) {
                WorldNewsService.offer(player, "crisis", Component.translatable(loyalty
                                ? "message.village-quest.kingdom.loyalty_open"
                                : "message.village-quest.kingdom.crisis_open", state.village(other)
                        .orElseThrow().name(), need.get().need().label()), true);
                return;
            }
        }
    }

    /**
     * Returns EMPTY when there is no crisis or the council belongs to neither side. Phase and kind
     * are sent as lower-case names, so Phase.RECONCILING becomes "reconciling".
     */
    static BuildingPayloads.Crisis view(ServerPlayer player, UUID council) {
        LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
        return state.crises().current(player.getUUID()).filter(crisis -> crisis.host().equals(council)
                || crisis.other().equals(council))
                .map(crisis -> new BuildingPayloads.Crisis(crisis.id(), crisis.revision(),
                        state.village(crisis.host()).orElseThrow().name(),
                        state.village(crisis.other()).orElseThrow().name(),
                        crisis.phase().name().toLowerCase(Locale.ROOT), crisis.need().key(),
                        crisis.remaining(), crisis.heard(), crisis.personality(), crisis.competing(),
                        crisis.kind().name().toLowerCase(Locale.ROOT)))
                .orElse(BuildingPayloads.Crisis.EMPTY);
    }

    static boolean choose(ServerPlayer player, UUID council, BuildingPayloads.Crisis offered,
            UUID id, long revision, int choice) {
        MinecraftServer server = player.level().getServer();
        LivingKingdomsState state = LivingKingdomsState.get(server);
        Optional<KingdomCrisis.View> current = state.crises().current(player.getUUID());
        // Rejects a choice index outside Choice, so with four choices index 4 fails. It also
        // rejects an offered payload whose id or revision differs from the request, and a current
        // crisis that has another id or does not involve this council.
        if (!server.isSameThread() || choice < 0 || choice >= KingdomCrisis.Choice.values().length
                || !offered.id().equals(id) || offered.revision() != revision
                || current.filter(crisis -> crisis.id().equals(id)
                        && (crisis.host().equals(council) || crisis.other().equals(council)))
                        .isEmpty()) return false;
        KingdomCrisis.View before = current.get();
        KingdomCrisis.Choice selected = KingdomCrisis.Choice.values()[choice];
        // A loyalty conflict only offers taking a side while both villages are still short
        if (before.kind() == KingdomCrisis.Kind.LOYALTY
                && before.phase() == KingdomCrisis.Phase.OPEN
                && (selected == KingdomCrisis.Choice.SUPPORT
                        || selected == KingdomCrisis.Choice.KEEP_HOME)
                && (KingdomMarketDemandService.current(player, before.host())
                            .filter(n -> shortage(n.condition())).isEmpty()
                        || KingdomMarketDemandService.current(player, before.other())
                            .filter(n -> shortage(n.condition())).isEmpty()))
            return false;
        // The store applies the choice with its own id and revision check. If that fails, nothing
        // below runs.
        if (!state.crises().choose(player.getUUID(), id, revision, selected)) return false;
        // Personalities 0 and 3 make amends through a friendship meeting in repair, so apologizing
        // to them prepares that meeting.
        if (selected == KingdomCrisis.Choice.APOLOGIZE
                && (before.personality() == 0 || before.personality() == 3))
            state.diplomacy().prepareRepairMeeting(player.getUUID(), before.host(), before.other());
        // REOPEN answers the existing supply contract through KingdomNegotiation. It passes the
        // partner's current need and condition, or null for both when there is no market snapshot.
        // orElseThrow requires that the supply contract exists.
        if (selected == KingdomCrisis.Choice.REOPEN) {
            KingdomDiplomacy.View deal = state.diplomacy()
                    .between(before.host(), before.other(), KingdomDiplomacy.Type.SUPPLY)
                    .orElseThrow();
            var need = KingdomMarketDemandService.current(player, before.other());
            state.diplomacy().respond(deal, KingdomNegotiation.answer(before.personality(),
                    deal.type(), deal.terms(),
                    need.map(LivingVillageNetworkState.VillageSnapshot::need).orElse(null),
                    need.map(LivingVillageNetworkState.VillageSnapshot::condition).orElse(null)));
        }
        // The message key uses the raw index, so choice 2 in a plain crisis gives
        // "crisis_choice_done.2".
        player.sendSystemMessage(Component.translatable("screen.village-quest.building."
                + (before.kind() == KingdomCrisis.Kind.LOYALTY ? "loyalty" : "crisis")
                + "_choice_done." + choice));
        // Runs after every accepted choice, so a choice that moves the crisis into RECONCILING can
        // turn ready at once if amends are already met.
        repair(player);
        return true;
    }

    static void talk(ServerPlayer player, KingdomNpcEntity body, KingdomPersonRegistry.View person) {
        LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
        Optional<KingdomCrisis.View> current = state.crises().current(player.getUUID());
        // Only a leader can speak, and only when the player can see them and they are awake. The
        // leader must also belong to the host or the partner.
        if (current.isEmpty() || person.role() != KingdomPersonRegistry.Role.LEADER
                || !player.hasLineOfSight(body) || body.isSleeping()) return;
        KingdomCrisis.View crisis = current.get();
        boolean other = crisis.other().equals(person.village());
        if (!other && !crisis.host().equals(person.village())) return;
        String scene = switch (crisis.phase()) {
            case OPEN, AID -> "request";
            case WITHDRAWN -> "withdrawn";
            case RECONCILING, READY -> "repair";
            case RESOLVED -> "resolved";
            case LAPSED -> "lapsed";
        };
        // The partner speaks in its personality's voice and the host in a shared home voice. A
        // loyalty crisis with partner personality 2 in OPEN gives "loyalty_voice.2.request".
        MutableComponent line = Component.translatable("message.village-quest.kingdom."
                + (crisis.kind() == KingdomCrisis.Kind.LOYALTY ? "loyalty" : "crisis")
                + "_voice." + (other ? crisis.personality() + "." : "home.") + scene,
                state.village(crisis.host()).orElseThrow().name(),
                state.village(crisis.other()).orElseThrow().name(), crisis.need().label());
        NpcSpeechService.privateLine(player, body, line);
        // Records that this village's leader was heard, then re-checks amends.
        state.crises().hear(player.getUUID(), person.village());
        repair(player);
    }

    private static void repair(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        LivingKingdomsState state = LivingKingdomsState.get(server);
        Optional<KingdomCrisis.View> current = state.crises().current(player.getUUID());
        // Acts only in RECONCILING. In every other phase the crisis is left untouched.
        if (current.filter(crisis -> crisis.phase() == KingdomCrisis.Phase.RECONCILING).isEmpty()) return;
        KingdomCrisis.View crisis = current.get();
        boolean done;
        // The personality of the other village decides what counts as making amends
        if (crisis.personality() == 0 || crisis.personality() == 3) {
            done = state.diplomacy()
                    .between(crisis.host(), crisis.other(), KingdomDiplomacy.Type.FRIENDSHIP)
                    .filter(agreement -> agreement.revision()
                                    > state.crises().meetingBaseline(player.getUUID())
                            && (agreement.status() == KingdomDiplomacy.Status.SIGNED
                                || state.diplomacy().repairMeeting(agreement))
                            && state.diplomacy().met(agreement))
                    .isPresent();
        } else if (crisis.personality() == 1) {
            // Personality 1 is satisfied as soon as the partner is no longer short.
            done = KingdomMarketDemandService.current(player, crisis.other())
                    .filter(n -> !shortage(n.condition())).isPresent();
        } else {
            // Other personalities need an active caravan route joining both villages. A loyalty
            // crisis also needs a fresh repair delivery.
            done = KingdomRouteConnections.read(server).stream()
                    .anyMatch(route -> route.active() && route.joins(crisis.host(), crisis.other()))
                    && (crisis.kind() != KingdomCrisis.Kind.LOYALTY
                        || state.crises().freshRepairDelivery(player.getUUID()));
        }
        // The result is passed on even when false, so the store is told the current state of
        // amends on every check.
        state.crises().ready(player.getUUID(), done);
    }
}
