/*
 * Maps legacy village coordinates (dimension plus anchor x/z) to the kingdom state's village
 * record and builds from it player-facing text, journal statistics, encounter markers, names and
 * bounding areas. The public ServerLevel overloads fetch the server-wide states and the game time,
 * then hand them to package-private overloads that take those values directly. Almost every lookup
 * goes through byLegacy. When it finds nothing, the method returns an empty list, null,
 * Optional.empty, UNKNOWN or the caller's fallback. The class holds no fields and reads shared
 * state on each call.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.village.GuildCornerCandidateSearch;
import de.raldaro.village.VillageLifeState;
import de.raldaro.village.VillageLifeState.VillageKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Resolves current villages from the official model and preserves legacy labels as fallback. */
public final class KingdomVillageService {
    private KingdomVillageService() {}

    /**
     * One legacy key, built from the level's dimension id and the given coordinates, feeds both
     * the life-status lookup and the details builder.
     */
    public static List<Component> mapDetails(ServerLevel world, UUID actor, int legacyX, int legacyZ) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        VillageKey legacy = new VillageKey(world.dimension().identifier().toString(), legacyX, legacyZ);
        return mapDetails(state, QuestState.get(world.getServer()).getPlayerData(actor), actor,
            legacy, VillageLifeState.get(world.getServer()).status(legacy), world.getGameTime());
    }

    /**
     * Returns nothing when the village does not resolve or the player may not read it. Otherwise
     * it starts with the lastKnown lines, then adds a guest notice, up to five market trips and
     * the agreements with partners the player knows.
     */
    static List<Component> mapDetails(LivingKingdomsState state, PlayerQuestData data, UUID actor,
                                      VillageKey legacy, VillageLifeState.Status life, long now) {
        Optional<LivingKingdomsState.VillageView> village = state.byLegacy(legacy);
        if (village.isEmpty()
            || !KingdomDiplomacyService.canRead(state, data, actor, village.get().id()))
            return List.of();
        ArrayList<Component> out = new ArrayList<>(lastKnown(state, life, legacy, now));
        // Any result of 0 or more from active is treated as a guest being present.
        if (state.tavernGuests().active(village.get().id()) >= 0)
            out.add(Component.translatable("message.village-quest.guest.arrived", village.get().name(),
                legacy.anchorX(), legacy.anchorZ()));
        String t = "screen.village-quest.building.";
        // The limit of five applies before the check for a missing person or home village, so
        // skipped trips still use up slots.
        for (KingdomMarketTravel.View trip : state.marketTravel().at(village.get().id()).stream()
                .limit(5).toList()) {
            Optional<KingdomPersonRegistry.View> person = state.people().person(trip.person());
            Optional<LivingKingdomsState.VillageView> home = state.village(trip.home());
            if (person.isEmpty() || home.isEmpty()) continue;
            // Ceiling division turns remaining ticks into whole seconds: 21 ticks gives (21+19)/20
            // = 2, 20 gives 1, and 0 gives 0.
            out.add(Component.translatable("screen.village-quest.trade_route.village_journey",
                person.get().name(), home.get().name(), village.get().name(),
                Component.translatable(t + "travel_phase."
                    + trip.phase().name().toLowerCase(java.util.Locale.ROOT)),
                Component.translatable(t + (trip.paused() ? "travel_paused" : "travel_time"),
                    (trip.remaining() + 19L) / 20L)));
        }

        // Contracts whose partner is not among the player's contacts are skipped and do not count
        // toward the limit.
        Set<UUID> known = KingdomDiplomacyService.contacts(state, data, village.get().id()).stream()
            .map(LivingKingdomsState.VillageView::id).collect(java.util.stream.Collectors.toSet());
        int shown = 0;
        for (KingdomDiplomacy.View contract : state.diplomacy().contracts(village.get().id())) {
            // A contract stores its pair as left and right, so the partner is whichever side is
            // not this village.
            UUID other = contract.left().equals(village.get().id())
                ? contract.right() : contract.left();
            if (!known.contains(other)) continue;
            // shown is incremented after the comparison. Forty agreements are listed, and the 41st
            // visible one instead adds a "more" line and returns early, which skips the
            // no-agreements line.
            if (shown++ >= 40) {
                out.add(Component.translatable(
                    "screen.village-quest.trade_route.village_more_agreements"));
                return List.copyOf(out);
            }
            // Proposed contracts are keyed by direction ("outgoing" when this village sent them).
            // Every other status, like every contract type, uses its enum ordinal as the key
            // suffix, so reordering those constants changes which translation appears.
            String status = contract.status() == KingdomDiplomacy.Status.PROPOSED
                ? contract.from().equals(village.get().id()) ? "outgoing" : "incoming"
                : Integer.toString(contract.status().ordinal());
            // Every visible partner must still resolve through state.village, otherwise
            // orElseThrow throws NoSuchElementException.
            out.add(Component.translatable(
                "screen.village-quest.trade_route.village_agreement",
                state.village(other).orElseThrow().name(),
                Component.translatable(t + "diplomacy_type." + contract.type().ordinal()),
                Component.translatable(t + "diplomacy_status." + status)));
        }
        if (shown == 0)
            out.add(Component.translatable("screen.village-quest.trade_route.village_no_agreements"));
        return List.copyOf(out);
    }

    public static List<Component> guestArrivals(ServerLevel world, UUID player) {
        return KingdomTavernGuestService.arrivals(world, player);
    }

    /**
     * Returns UNKNOWN when the village does not resolve or the state is read-only. Buildings
     * counts roles that have an official anchor not known to be detached. Routes counts active
     * connections with this village at either end. Recognition is -1 while recognition is
     * read-only.
     */
    public static Payloads.JournalVillageStats journalStats(ServerLevel world, UUID actor, int x, int z) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        Optional<LivingKingdomsState.VillageView> village = state.byLegacy(new VillageKey(
            world.dimension().identifier().toString(), x, z));
        if (village.isEmpty() || state.readOnly())
            return Payloads.JournalVillageStats.UNKNOWN;
        UUID id = village.get().id();
        int buildings = 0;
        for (BuildingScanner.Role role : BuildingScanner.Role.values())
            if (state.anchors().official(id, role).isPresent()
                    && !state.anchors().knownDetached(id, role))
                buildings++;
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(actor);
        // count() returns a long, which is narrowed to int here.
        int routes = (int) KingdomRouteConnections.read(world.getServer()).stream()
            .filter(route -> route.active()
                && (route.home().equals(id) || route.destination().equals(id))).count();
        return new Payloads.JournalVillageStats(
            buildings, state.recognition().readOnly() ? -1 : state.recognition().level(id),
            routes, KingdomDiplomacyService.contacts(state, data, id).size());
    }

    /** Last recorded life, population and building facts of the village. */
    public static List<Component> lastKnown(ServerLevel world, int x, int z) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        VillageKey legacy = new VillageKey(world.dimension().identifier().toString(), x, z);
        return lastKnown(state, VillageLifeState.get(world.getServer()).status(legacy),
            legacy, world.getGameTime());
    }

    /**
     * Builds, in order: a life status line, a population line, one line per building role, the inn
     * opening lines when an official INN anchor exists, and a hint chosen by life status.
     */
    static List<Component> lastKnown(LivingKingdomsState state, VillageLifeState.Status life,
                                     VillageKey legacy, long now) {
        Optional<LivingKingdomsState.VillageView> village = state.byLegacy(legacy);
        if (village.isEmpty()) return List.of();
        UUID id = village.get().id();
        String t = "screen.village-quest.journal.kingdom.";
        ArrayList<Component> out = new ArrayList<>();
        out.add(Component.translatable(t + "last_known",
            Component.translatable(t + "life." + life.name().toLowerCase(Locale.ROOT))));
        // Every resolved village must have a population record, otherwise orElseThrow throws.
        VillagePopulationHistory.View history = state.population(id).orElseThrow();
        // Population is unknown when the history is read-only, adults or tick is negative, or the
        // record is newer than now. Otherwise the age is (now - tick) / 1200, whole minutes at 20
        // ticks per second: tick 2500 and now 5000 give 2. Exactly 64 adults is shown with "at
        // least" wording.
        if (history.readOnly() || history.adults() < 0 || history.tick() < 0L
                || now < history.tick())
            out.add(Component.translatable(t + "population_unknown"));
        else out.add(Component.translatable(
            t + (history.adults() == 64 ? "population_at_least" : "population"),
            history.adults(), (now - history.tick()) / 1200L));
        // Each role yields a line. It reads "detached" when the anchor is known detached, the
        // anchor's phase name otherwise, or "unconfirmed" when there is no official anchor.
        for (BuildingScanner.Role role : BuildingScanner.Role.values()) {
            Optional<KingdomAnchorRegistry.AnchorView> anchor = state.anchors()
                .official(id, role);
            out.add(Component.translatable(t + "building",
                Component.translatable("screen.village-quest.building.role."
                    + role.name().toLowerCase(Locale.ROOT)),
                Component.translatable(t + "building." + anchor
                    .map(a -> state.anchors().knownDetached(id, role) ? "detached"
                        : a.phase().name().toLowerCase(Locale.ROOT))
                    .orElse("unconfirmed"))));
        }
        // The inn lines depend only on an official INN anchor being present, not on whether it is
        // detached.
        if (state.anchors().official(id, BuildingScanner.Role.INN).isPresent()) {
            out.add(state.tavernGuests().openingText(id, now));
            out.add(Component.translatable("screen.village-quest.inn.opening.recorded"));
        }
        // Only ACTIVE villages get the route hint. Every other status gets the rebuild hint.
        out.add(Component.translatable(
            t + (life == VillageLifeState.Status.ACTIVE ? "route_hint" : "rebuild_hint")));
        return List.copyOf(out);
    }

    /** Marker for the village at the position, bounded by its zones and anchor footprints. */
    public static ShadowsTradeRoadEncounterService.VillageMarker current(
            LivingKingdomsState state, String dimension, BlockPos pos) {
        // Returns null for a null state, for a position that resolves to no village, or for a
        // village without zones.
        if (state == null) return null;
        Optional<LivingKingdomsState.VillageView> resolved = state.resolveAt(dimension, pos);
        if (resolved.isEmpty()) return null;
        var village = resolved.orElseThrow();
        var zones = state.zones(village.id());
        if (zones.isEmpty()) return null;
        VillageKey legacy = village.legacyKey();
        // The marker id is "anchorX_anchorZ" and its bounds are the min and max over all zones.
        // Each anchor of the village becomes a one-block footprint at its position.
        return new ShadowsTradeRoadEncounterService.VillageMarker(
            legacy.anchorX() + "_" + legacy.anchorZ(), legacy.anchorX(), legacy.anchorZ(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::minX).min().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::maxX).max().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::minZ).min().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::maxZ).max().orElseThrow(),
            state.anchors().all().stream()
                .filter(anchor -> anchor.villageId().equals(village.id()))
                .map(anchor -> new GuildCornerCandidateSearch.StructureFootprint(
                    anchor.position().getX(), anchor.position().getX(),
                    anchor.position().getZ(), anchor.position().getZ()))
                .toList());
    }

    /**
     * Returns the village's name as a literal, or the fallback instance itself when the state is
     * null or no village matches.
     */
    public static Component name(LivingKingdomsState state, VillageKey key, Component fallback) {
        return state == null ? fallback : state.byLegacy(key)
            .map(v -> (Component) Component.literal(v.name())).orElse(fallback);
    }

    public static Component name(ServerLevel world, int x, int z, Component fallback) {
        // A missing level or server also yields the fallback, so callers can pass one in
        // unconditionally.
        if (world == null || world.getServer() == null) return fallback;
        return name(LivingKingdomsState.get(world.getServer()),
            new VillageKey(world.dimension().identifier().toString(), x, z), fallback);
    }

    /** Village name followed by the given type, or the type alone if no village is known. */
    public static Component identityLabel(ServerLevel world, int x, int z, Component type) {
        // The reference comparison works because name returns the very fallback instance when
        // nothing resolves. A known village gives "<name> · <type>".
        Component village = name(world, x, z, type);
        return village == type ? type
            : village.copy().append(" \u00b7 ").append(type);
    }

    /** Arrival point of the village, only if it lies inside one of its zones. */
    public static Optional<BlockPos> arrival(LivingKingdomsState state, VillageKey legacy) {
        if (state == null) return Optional.empty();
        // A village without zones, or whose arrival lies outside all of them, yields empty.
        return state.byLegacy(legacy)
            .filter(v -> state.zones(v.id()).stream().anyMatch(z -> z.contains(v.arrival())))
            .map(LivingKingdomsState.VillageView::arrival);
    }

    /** Equal coordinates match directly; otherwise both must resolve to the same village. */
    public static boolean sameVillage(LivingKingdomsState state, String dimension, int leftX, int leftZ,
                                      int rightX, int rightZ) {
        // Equal coordinates return true before any lookup, even with a null state or an unknown
        // village. Different coordinates need both keys in the given dimension to resolve to the
        // same id.
        if (leftX == rightX && leftZ == rightZ) return true;
        if (state == null) return false;
        Optional<LivingKingdomsState.VillageView> left = state.byLegacy(new VillageKey(
            dimension, leftX, leftZ));
        Optional<LivingKingdomsState.VillageView> right = state.byLegacy(new VillageKey(
            dimension, rightX, rightZ));
        return left.isPresent() && right.isPresent()
            && left.orElseThrow().id().equals(right.orElseThrow().id());
    }

    /** Only customized villages report their confirmed zones. */
    public static List<LivingKingdomsState.Zone> confirmedZones(ServerLevel world,
            ShadowsTradeRoadEncounterService.VillageMarker marker) {
        // Villages whose origin is not CUSTOM, and unresolved markers, yield an empty list.
        if (world == null || marker == null || world.getServer() == null) return List.of();
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        return state.byLegacy(new VillageKey(world.dimension().identifier().toString(),
            marker.centerX(), marker.centerZ()))
            .filter(v -> v.origin() == LivingKingdomsState.Origin.CUSTOM)
            .map(v -> state.zones(v.id())).orElse(List.of());
    }

    public static AABB observationArea(ServerLevel world,
                                       ShadowsTradeRoadEncounterService.VillageMarker marker,
                                       List<LivingKingdomsState.Zone> zones) {
        // Without zones, the box is the marker bounds widened by 16 blocks on each horizontal
        // side, spanning the full build height. The max sides add 17 so the inclusive max block is
        // covered, for example minX 100 and maxX 110 give 84 to 127.
        if (zones.isEmpty()) return new AABB(marker.minX() - 16D, world.getMinY(),
            marker.minZ() - 16D, marker.maxX() + 17D, world.getMaxY(),
            marker.maxZ() + 17D);
        // With zones, the box is their union, and each max side adds 1 to include the last block.
        return new AABB(zones.stream().mapToInt(LivingKingdomsState.Zone::minX).min().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::minY).min().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::minZ).min().orElseThrow(),
            zones.stream().mapToInt(LivingKingdomsState.Zone::maxX).max().orElseThrow() + 1D,
            zones.stream().mapToInt(LivingKingdomsState.Zone::maxY).max().orElseThrow() + 1D,
            zones.stream().mapToInt(LivingKingdomsState.Zone::maxZ).max().orElseThrow() + 1D);
    }

    public static boolean withinConfirmedArea(List<LivingKingdomsState.Zone> zones, BlockPos pos) {
        // An empty zone list counts as inside, so villages without confirmed zones never restrict
        // the position.
        return zones.isEmpty() || zones.stream().anyMatch(zone -> zone.contains(pos));
    }

}
