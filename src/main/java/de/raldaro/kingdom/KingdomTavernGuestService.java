/*
 * Decides when a travelling guest appears at a village's official inn, keeps the guest's body and
 * visit going while the inn is watched, and turns arrivals and conversations into player messages.
 * Both remote and observe feed the per-village ledger in KingdomTavernGuests, gate its daily draw
 * and announce once a guest is active. remote judges eligibility from stored state alone. observe
 * also weighs the loaded inn's safety, room, population freshness and the guest body. The visit
 * token, which is the in-game day of the draw, links announcements, each player's arrival memory
 * and dialogue windows, and interact pushes the visit's grace window forward after each
 * conversation.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.caravan.NpcNames;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.quest.WorldNewsService;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.special.FriendsQuestUiService;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.util.QuestCalendar;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

final class KingdomTavernGuestService {
    private KingdomTavernGuestService() {
    }

    /**
     * Tries a draw from stored state only: the inn must be ACTIVE, warmed up and still the
     * village's official inn, the village ACTIVE, and the population writable with at least one
     * adult. The daytime window is the clock modulo DAY_TICKS from 1,000 up to 11,999, so a
     * remainder of 1,500 qualifies and 12,000 does not. Unlike observe, no room, peace or body
     * check happens here.
     */
    static void remote(LivingKingdomsState state, ServerLevel world,
            KingdomAnchorRegistry.AnchorView inn) {
        UUID village = inn.villageId();
        KingdomTavernGuests ledger = state.tavernGuests();
        long clock = world.getOverworldClockTime();
        if (ledger.readOnly()) {
            return;
        }
        boolean eligible = inn.phase() == BuildingOperation.Phase.ACTIVE
                && ledger.ready(village)
                && state.anchors().official(village, BuildingScanner.Role.INN)
                        .filter(anchor -> anchor.id().equals(inn.id())).isPresent()
                && state.village(village).filter(current ->
                        VillageLifeState.get(world.getServer()).status(current.legacyKey())
                                == VillageLifeState.Status.ACTIVE).isPresent()
                && state.population(village).filter(value -> !value.readOnly() && value.adults() > 0)
                        .isPresent()
                && clock >= 0L
                && Math.floorMod(clock, QuestCalendar.DAY_TICKS) >= 1_000
                && Math.floorMod(clock, QuestCalendar.DAY_TICKS) < 12_000;
        // The Random is seeded from the world's generator for each call; draw itself decides
        // whether this counts as the day's single attempt.
        ledger.draw(village, clock, eligible, new Random(world.getRandom().nextLong()));
        // This also fires for a visit drawn on an earlier call; the arrival memory checked in
        // announce keeps players from seeing it twice.
        if (ledger.active(village) >= 0) {
            announce(world, state, village, ledger.visitToken(village));
        }
    }

    /**
     * Handles a loaded or unloaded inn on the game-time tick now: it updates warmup, then either
     * runs down or ends an active visit or tries a new draw, and returns the guest's person view
     * while a visit is active. now drives warmup and the countdown, while the overworld clock
     * drives days and the cooldown.
     */
    static Optional<KingdomPersonRegistry.View> observe(LivingKingdomsState state,
            ServerLevel world, KingdomAnchorRegistry.AnchorView inn, long now, boolean loaded) {
        UUID village = inn.villageId();
        KingdomTavernGuests ledger = state.tavernGuests();
        long clock = world.getOverworldClockTime();
        if (ledger.readOnly()) {
            return Optional.empty();
        }
        // valid and invalid are not complements: an official ACTIVE-phase inn in an ACTIVE village
        // whose mayContinue check fails is neither, and the ledger then sees an unloaded
        // observation, so warmup neither grows nor resets.
        boolean valid = state.anchors().official(village, BuildingScanner.Role.INN)
                .filter(anchor -> anchor.id().equals(inn.id())).isPresent()
                && state.anchors().mayContinue(inn.id(), now)
                && state.village(village).filter(current -> VillageLifeState.get(world.getServer())
                        .status(current.legacyKey()) == VillageLifeState.Status.ACTIVE).isPresent();
        boolean invalid = state.anchors().official(village, BuildingScanner.Role.INN)
                .filter(anchor -> anchor.id().equals(inn.id())).isEmpty()
                || inn.phase() == BuildingOperation.Phase.GRACE
                || inn.phase() == BuildingOperation.Phase.PAUSED
                || state.village(village).filter(current -> VillageLifeState.get(world.getServer())
                        .status(current.legacyKey()) != VillageLifeState.Status.ACTIVE).isPresent();
        ledger.observeInn(village, inn.id(), now, valid, loaded && (valid || invalid));
        // Peace needs the inn loaded, no raid at its position and no hostile monster in a box
        // grown by the inn's horizontal range on every axis; an unloaded inn is never peaceful.
        boolean peaceful = loaded && world.getRaidAt(inn.position()) == null
                && world.getEntitiesOfClass(Monster.class,
                        new AABB(inn.position()).inflate(inn.range().horizontal),
                        NativeNpcActivities::hostile).isEmpty();
        if (ledger.active(village) >= 0) {
            // The guest is looked up as a staff guest first, and otherwise ensured as an
            // INNKEEPER-role person with active + 1 as the last argument.
            Optional<KingdomPersonRegistry.View> person = state.people()
                    .staffGuest(village, ledger.active(village))
                    .or(() -> state.people().ensure(village,
                            KingdomPersonRegistry.Role.INNKEEPER, ledger.active(village) + 1));
            // The body counts only when its saved entity exists, is a KingdomNpcEntity at a
            // ticking position and passes KingdomNpcService.available.
            boolean bodyLoaded = loaded && person.filter(value -> {
                if (value.body() == null) {
                    return false;
                }
                Entity entity = world.getEntity(value.body());
                return entity instanceof KingdomNpcEntity body
                        && world.isPositionEntityTicking(body.blockPosition())
                        && KingdomNpcService.available(world, body).isPresent();
            }).isPresent();
            // The stay only runs down while the guest body is present and the inn valid, so time
            // with the body unloaded does not shorten the visit.
            ledger.observe(village, now, bodyLoaded && valid);
            // A visit ends here only while the inn is loaded: on an invalid inn, a raid or monster
            // nearby, a spent stay past its grace, or a dead guest.
            if (loaded && (invalid || !peaceful || ledger.expired(village, now)
                    || person.filter(value -> value.presence()
                            == KingdomPersonRegistry.Presence.DEAD).isPresent())) {
                // Dismiss the guest's body, then close the visit.
                person.ifPresent(value -> {
                    if (value.body() != null) {
                        Entity body = world.getEntity(value.body());
                        // The entity is discarded only when the registry accepts the dismissal for
                        // this id, generation and body, so a mismatched body is left in place.
                        if (state.people().dismiss(value.id(), value.generation(), value.body())
                                && body instanceof KingdomNpcEntity stranger) {
                            stranger.discard();
                        }
                    }
                });
                // end records the guest as the last one and starts the cooldown from the overworld
                // clock.
                ledger.end(village, clock);
                return Optional.empty();
            }
            // Arrival news for an ongoing visit goes out only while the guest is standing at a
            // valid inn.
            if (bodyLoaded && valid) {
                announce(world, state, village, ledger.visitToken(village));
            }
            return person;
        }
        // A new draw needs a population snapshot at most 200 ticks old: a snapshot tick of 5,000
        // qualifies at now 5,150 but not at 5,250, and a snapshot tick ahead of now fails.
        boolean populated = state.population(village).filter(value -> !value.readOnly()
                && value.adults() > 0 && now >= value.tick()
                && now - value.tick() <= 200L).isPresent();
        Optional<BuildingScanner.Report> room = state.anchors().report(inn.id());
        // Without a scan report there is no space; otherwise at least one walkable tile has to
        // pass place.
        boolean space = room.filter(value -> value.walkable().stream()
                .anyMatch(position -> place(value, inn, position))).isPresent();
        boolean daytime = clock >= 0L && Math.floorMod(clock, QuestCalendar.DAY_TICKS) >= 1_000
                && Math.floorMod(clock, QuestCalendar.DAY_TICKS) < 12_000;
        ledger.draw(village, clock, loaded && valid && ledger.ready(village) && peaceful
                && populated && space && daytime, new Random(world.getRandom().nextLong()));
        if (ledger.active(village) >= 0) {
            announce(world, state, village, ledger.visitToken(village));
        }
        // When a guest was just drawn, the person is ensured at once and returned; otherwise the
        // result is empty.
        return ledger.active(village) < 0 ? Optional.empty()
                : state.people().ensure(village, KingdomPersonRegistry.Role.INNKEEPER,
                        ledger.active(village) + 1);
    }

    /**
     * Offers an arrival notice to every online player related to the village who has not seen this
     * or a later visit. A missing village or a negative token sends nothing. The arrival is
     * recorded only in the callback handed to WorldNewsService, and quest data is marked dirty
     * only when markArrival stores a newer token.
     */
    static void announce(ServerLevel world, LivingKingdomsState state, UUID village, long visit) {
        Optional<LivingKingdomsState.VillageView> town = state.village(village);
        if (town.isEmpty() || visit < 0L) {
            return;
        }
        QuestState quests = QuestState.get(world.getServer());
        LivingKingdomsState.VillageView home = town.get();
        for (ServerPlayer member : world.getServer().getPlayerList().getPlayers()) {
            PlayerQuestData data = quests.getPlayerData(member.getUUID());
            // With a stored arrival of 41, visit 41 is skipped and visit 42 is offered.
            if (visit <= lastArrival(data, village)
                    || !related(state, data, member.getUUID(), village)) {
                continue;
            }
            WorldNewsService.offer(member, "guest:" + village,
                    Component.translatable("message.village-quest.guest.arrived", home.name(),
                            home.legacyKey().anchorX(), home.legacyKey().anchorZ()), true,
                    () -> { if (markArrival(data, village, visit)) quests.setDirty(); });
        }
    }

    /**
     * Returns whether a newer token was stored, which tells the caller whether quest data needs
     * saving.
     */
    static boolean markArrival(PlayerQuestData data, UUID village, long visit) {
        if (visit < 0L || visit <= lastArrival(data, village)) {
            return false;
        }
        data.setTradeRouteString("kingdoms.guests.arrival." + village, Long.toString(visit));
        return true;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so a
     * missing value reads as -1 and any non-negative visit counts as new.
     */
    private static long lastArrival(PlayerQuestData data, UUID village) {
        try {
            return Long.parseLong(data.getTradeRouteString("kingdoms.guests.arrival." + village));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * A player is related if they may manage the village or if any historical village slot is a
     * contact whose canonical_id matches this village.
     */
    private static boolean related(LivingKingdomsState state, PlayerQuestData data, UUID player,
            UUID village) {
        if (state.canManageVillage(player, village)) {
            return true;
        }
        for (int slot = 0; slot < VillageBondService.historicalVillageCount(data); slot++) {
            if (VillageContactService.isContact(data, slot) && village.toString().equals(
                    data.getTradeRouteString(VillageBondService.villageKey(slot, "canonical_id")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one line per INN anchor whose village has an active guest and to which the player is
     * related, and returns an unmodifiable copy.
     */
    static List<Component> arrivals(ServerLevel world, UUID player) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(player);
        ArrayList<Component> lines = new ArrayList<>();
        for (KingdomAnchorRegistry.AnchorView inn : state.anchors().all()) {
            if (inn.role() != BuildingScanner.Role.INN
                    || state.tavernGuests().active(inn.villageId()) < 0
                    || !related(state, data, player, inn.villageId())) {
                continue;
            }
            state.village(inn.villageId()).ifPresent(village -> lines.add(Component.translatable(
                    "message.village-quest.guest.arrived", village.name(),
                    village.legacyKey().anchorX(), village.legacyKey().anchorZ())));
        }
        return List.copyOf(lines);
    }

    /**
     * Accepts a scanned walkable tile within six blocks of the anchor that keeps clear of
     * the tile in front of the anchor and of beds, kitchens and workstations.
     */
    static boolean place(BuildingScanner.Report room, KingdomAnchorRegistry.AnchorView inn,
            BlockPos pos) {
        // A squared distance over 36 is farther than six blocks. A squared distance of at most 2
        // from the tile in front of the anchor rejects that tile and its edge and diagonal
        // neighbours in the same layer, so an offset of (1,1,0) is rejected while (1,1,1), squared
        // distance 3, is allowed.
        if (!room.walkable().contains(pos)
                || pos.distSqr(inn.position()) > 36.0
                || pos.distSqr(inn.position().relative(inn.facing())) <= 2.0) {
            return false;
        }
        // The same 2.0 squared-distance margin keeps guests off beds, kitchens and workstations; a
        // feature missing from the report counts as having no pockets.
        for (BuildingScanner.Feature feature : List.of(BuildingScanner.Feature.BED,
                BuildingScanner.Feature.KITCHEN, BuildingScanner.Feature.WORKSTATION)) {
            if (room.stations().getOrDefault(feature, Set.of()).stream()
                    .anyMatch(pocket -> pocket.distSqr(pos) <= 2.0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A conversation needs line of sight, an official inn that may continue, and a guest body
     * within eight blocks of it (squared distance 64). Guests 0 to 2 are handed to
     * FriendsQuestService with the visit key, and other guests get a translated greeting with
     * extras in chat and in a lore window.
     */
    static void interact(ServerLevel world, ServerPlayer actor, KingdomNpcEntity npc,
            KingdomPersonRegistry.View person) {
        if (!actor.hasLineOfSight(npc)) {
            return;
        }
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        Optional<KingdomAnchorRegistry.AnchorView> inn = state.anchors()
                .official(person.village(), BuildingScanner.Role.INN);
        long now = world.getServer().overworld().getGameTime();
        if (inn.isEmpty() || !state.anchors().mayContinue(inn.get().id(), now)
                || npc.blockPosition().distSqr(inn.get().position()) > 64.0) {
            return;
        }
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData data = quests.getPlayerData(actor.getUUID());
        // The visit key joins the village and the day token, so each visit of the same guest gets
        // its own key.
        if (person.guest() >= 0 && person.guest() <= 2) {
            String visit = person.village() + ":"
                    + state.tavernGuests().visitToken(person.village());
            FriendsQuestService.talk(world, actor, npc, person, visit);
            // dialogue holds off expiry for 100 ticks after the talk while time remains in the
            // stay.
            state.tavernGuests().dialogue(person.village(), now);
            return;
        }
        String id = NpcNames.GUESTS.get(person.guest());
        String memory = "kingdoms.guests.familiar." + id;
        // The greeting is hello until a private line has been delivered once; after that the
        // familiar flag selects again.
        String greeting = data.hasTradeRouteFlag(memory) ? "again" : "hello";
        MutableComponent line = Component.translatable(
                "message.village-quest.guest." + id + "." + greeting, person.displayName(),
                state.village(person.village()).orElseThrow().name());
        // windowLine is copied before any extras, so for guest 3 the window always carries the
        // music line but never the counter-based music or the milestone added to line below.
        MutableComponent windowLine = line.copy();
        if (person.guest() == 3) {
            windowLine.append(" ").append(Component.translatable(
                    "message.village-quest.guest.ravel.music"));
        }
        List<KingdomRouteConnections.Connection> routes = KingdomRouteConnections.read(state,
                VillageLifeState.get(world.getServer()), actor.getUUID(), data);
        // After each delivered line the counter becomes (old mod 2) + 1: 0 becomes 1, 1 becomes 2
        // and 2 becomes 1. The chat line gets music only when the stored value is odd, so talks
        // with stored 0, 1 and 2 give none, music and none.
        int music = data.getTradeRouteInt("kingdoms.guests.raphael.dialogue");
        if (person.guest() == 3 && Math.floorMod(music, 2) == 1) {
            line.append(" ").append(Component.translatable("message.village-quest.guest.ravel.music"));
        }
        if (person.guest() == 0 || person.guest() == 1) {
            KingdomStaffInformation.store(state, actor.getUUID(), person.village(), routes)
                    .ifPresent(info -> line.append(" ").append(info));
        } else if (person.guest() == 2) {
            for (BuildingScanner.Role role : List.of(BuildingScanner.Role.COUNCIL,
                    BuildingScanner.Role.INN, BuildingScanner.Role.STOREHOUSE,
                    BuildingScanner.Role.MARKET)) {
                Optional<KingdomAnchorRegistry.AnchorView> anchor = state.anchors()
                        .official(person.village(), role);
                if (anchor.isEmpty()) {
                    line.append(" ").append(Component.translatable("message.village-quest.guest.plan",
                            Component.translatable("screen.village-quest.building.role."
                                    + role.name().toLowerCase(Locale.ROOT))));
                    break;
                }
                if (anchor.isEmpty() || state.anchors().report(anchor.get().id()).isEmpty()) {
                    continue;
                }
                BuildingScanner.Report report = state.anchors().report(anchor.get().id())
                        .orElseThrow();
                Optional<Map.Entry<BuildingScanner.Check, Boolean>> missing = report.checks()
                        .entrySet().stream().filter(entry -> !entry.getValue())
                        .sorted(Map.Entry.comparingByKey()).findFirst();
                if (missing.isPresent()) {
                    line.append(" ").append(Component.translatable(
                            "message.village-quest.guest.building",
                            Component.translatable("screen.village-quest.building.role."
                                    + role.name().toLowerCase(Locale.ROOT)),
                            Component.translatable("screen.village-quest.building.check."
                                    + missing.get().getKey().name().toLowerCase(
                                            Locale.ROOT))));
                    break;
                }
            }
        } else {
            // The milestone shows 10 or 5 once reached, otherwise the adult count clamped at zero;
            // a read-only population adds nothing.
            state.population(person.village()).filter(value -> !value.readOnly()).ifPresent(value ->
                    line.append(" ").append(Component.translatable(
                            "message.village-quest.guest.milestone",
                            value.reachedTen() ? 10 : value.reachedFive() ? 5
                                    : Math.max(0, value.adults()))));
        }
        // The lore window opens before the chat line is sent, so it appears even when the private
        // line is not delivered.
        FriendsQuestUiService.openLore(world, actor, npc,
                person.village() + ":" + state.tavernGuests().visitToken(person.village()),
                person.guest() == 3 ? windowLine : line);
        // Only a delivered private line sets the familiar flag, advances the music counter, saves
        // quest data and extends the visit's grace.
        if (NpcSpeechService.privateLine(actor, npc, line)) {
            data.setTradeRouteFlag(memory, true);
            if (person.guest() == 3) {
                data.setTradeRouteInt("kingdoms.guests.raphael.dialogue",
                        Math.floorMod(music, 2) + 1);
            }
            quests.setDirty();
            state.tavernGuests().dialogue(person.village(), now);
        }
    }
}
