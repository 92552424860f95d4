/*
 * Keeps the server-wide registry of villages, keyed by UUID, together with a legacy-key alias map,
 * a chunk index of arrival points and a chunk index of confirmed zones. It also owns every kingdom
 * sub-registry, each built with a back-reference to this state. Mutations pass a shared access
 * check that requires the founder or a delegate and the caller's expected revision, and each
 * accepted change bumps the village revision and marks the data dirty. Multi-step operations such
 * as founding and building confirmation run on a copy made by serializing and re-reading the whole
 * state, and only a fully successful copy is adopted into the live maps. Loading quarantines
 * malformed village entries and reserves their ids and keys so matching villages stay hidden. An
 * unusable schema or list shape makes the whole state read-only, and saving then returns the
 * loaded tag untouched.
 */
package de.raldaro.kingdom;

import de.raldaro.village.VillageLifeState;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-wide authority graph for the generated and custom villages behind Living Kingdoms. */
public final class LivingKingdomsState extends SavedData {
    /**
     * The highest schemaVersion this code writes and accepts; a stored value above it, or below
     * zero, makes the loaded state read-only.
     */
    private static final int SCHEMA = 1;
    /**
     * Caps on stored data: the village limit counts quarantined entries as well as live villages,
     * and the delegate, zone and alias limits are enforced both on mutation and on load.
     */
    private static final int MAX_VILLAGES = 16384;
    private static final int MAX_DELEGATES = 64;
    private static final int MAX_ZONES = 16;
    private static final int MAX_ALIASES = 32;

    /**
     * Registers the data under a fixed id, creating an empty state when nothing is stored and
     * converting through fromNbt and toNbt on load and save.
     */
    public static final SavedDataType<LivingKingdomsState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_living_kingdoms"),
            LivingKingdomsState::new,
            CompoundTag.CODEC.xmap(LivingKingdomsState::fromNbt, LivingKingdomsState::toNbt),
            DataFixTypes.LEVEL);

    /**
     * Live villages by id; an entry whose id or primary key is reserved stays in the map, but
     * every public lookup hides it.
     */
    private final Map<UUID, MutableVillage> villages = new HashMap<>();
    /**
     * Maps each primary legacy key and each recognized alias to its village id; register refuses a
     * key already present here.
     */
    private final Map<VillageLifeState.VillageKey, UUID> legacyAliases = new HashMap<>();
    /**
     * Raw copies of village entries that failed to load; they are written back unchanged after the
     * live villages and count toward MAX_VILLAGES.
     */
    private final List<CompoundTag> quarantined = new ArrayList<>();
    /**
     * Ids and primary keys taken from quarantined entries, whenever they can be parsed, so live
     * villages sharing them are hidden and new registrations under them are refused.
     */
    private final Set<UUID> reservedIds = new HashSet<>();
    private final Set<VillageLifeState.VillageKey> reservedKeys = new HashSet<>();
    /**
     * Dimension to packed chunk position to the ids of villages with a zone overlapping that chunk
     * column; it narrows resolveAt before the exact containment tests.
     */
    private final Map<String, Map<Long, Set<UUID>>> zoneIndex = new HashMap<>();
    /**
     * Dimension to packed chunk position to the ids of villages whose arrival point lies in that
     * chunk; it must be kept in step with every arrival change.
     */
    private final Map<String, Map<Long, Set<UUID>>> arrivalIndex = new HashMap<>();
    /**
     * A copy of the tag last loaded; saving starts from it so unknown keys survive, and a
     * read-only state saves it as is.
     */
    private CompoundTag retainedRoot = new CompoundTag();
    private boolean readOnly;
    private final KingdomAnchorRegistry anchors = new KingdomAnchorRegistry(this);
    private final VillageFoundingRegistry founding = new VillageFoundingRegistry(this);
    private final KingdomTavernGuests tavernGuests = new KingdomTavernGuests(this);
    private final KingdomPersonRegistry people = new KingdomPersonRegistry(this);
    private final KingdomMarketLedger markets = new KingdomMarketLedger(this);
    private final KingdomMarketPlaces marketPlaces = new KingdomMarketPlaces(this);
    private final KingdomMarketHomes marketHomes = new KingdomMarketHomes(this);
    private final KingdomMarketDayPlan marketDays = new KingdomMarketDayPlan(this);
    private final KingdomMarketTravel marketTravel = new KingdomMarketTravel(this);
    private final KingdomRecognition recognition = new KingdomRecognition(this);
    private final KingdomDiplomacy diplomacy = new KingdomDiplomacy(this);
    private final KingdomRelations relations = new KingdomRelations(this);
    private final KingdomAutonomy autonomy = new KingdomAutonomy(this);
    private final KingdomCrisis crises = new KingdomCrisis(this);
    private final KingdomWorksites worksites = new KingdomWorksites(this);
    /**
     * The method reference reads the markets field when this initializer runs, so markets must be
     * declared above this field or the reference would be built on null and throw.
     */
    private final MarketSourceCache marketSources = new MarketSourceCache(markets::invalidateQuotes);

    /**
     * The state lives in the overworld's data storage whatever dimension a village is in, and it
     * is created empty on first access.
     */
    public static LivingKingdomsState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean readOnly() { return readOnly; }
    public KingdomAnchorRegistry anchors() { return anchors; }
    public VillageFoundingRegistry founding() { return founding; }
    public KingdomTavernGuests tavernGuests() { return tavernGuests; }
    public KingdomPersonRegistry people() { return people; }
    public KingdomMarketLedger markets() { return markets; }
    public KingdomMarketPlaces marketPlaces() { return marketPlaces; }
    public KingdomMarketHomes marketHomes() { return marketHomes; }
    public KingdomMarketDayPlan marketDays() { return marketDays; }
    public KingdomMarketTravel marketTravel() { return marketTravel; }
    public KingdomRecognition recognition() { return recognition; }
    public KingdomDiplomacy diplomacy() { return diplomacy; }
    public KingdomRelations relations() { return relations; }
    public KingdomAutonomy autonomy() { return autonomy; }
    public KingdomCrisis crises() { return crises; }
    public KingdomWorksites worksites() { return worksites; }
    public MarketSourceCache marketSources() { return marketSources; }
    /**
     * village(id) applies the reservation filters first, so a hidden village yields no population
     * view.
     */
    public Optional<VillagePopulationHistory.View> population(UUID id) {
        return village(id).map(ignored -> villages.get(id).population.view());
    }
    /** Records a population reading; rejected readings never dirty SavedData. */
    public boolean observePopulation(UUID id, int adults, boolean confirmed, long tick) {
        // Read-only states and hidden villages are refused before the history is consulted; after
        // that, the history's own observe decides whether the reading counts.
        if (readOnly || village(id).isEmpty()) return false;
        if (!villages.get(id).population.observe(adults, confirmed, tick)) return false;
        setDirty();
        return true;
    }

    public Optional<VillageView> village(UUID id) {
        // A village is hidden when a quarantined entry reserved its id or its primary key, even
        // though the map still holds it.
        MutableVillage village = id == null ? null : villages.get(id);
        return village == null || reservedIds.contains(id) || reservedKeys.contains(village.legacyKey)
                ? Optional.empty()
                : Optional.of(village.view());
    }

    /**
     * Primary keys and aliases both resolve through legacyAliases, and the same hiding rules as
     * village(id) then apply; an unknown key gives empty because village(null) returns empty.
     */
    public Optional<VillageView> byLegacy(VillageLifeState.VillageKey key) {
        return key == null || reservedKeys.contains(key)
                ? Optional.empty()
                : village(legacyAliases.get(key));
    }

    public boolean recognizeLegacyAlias(UUID id, VillageLifeState.VillageKey key) {
        MutableVillage village = id == null ? null : villages.get(id);
        // Only live generated villages accept aliases. An alias must share the primary key's
        // dimension and lie within 8 blocks of its anchor on each axis, so for anchor (100, 40)
        // any alias from X 92..108 and Z 32..48 passes. The long casts keep the differences from
        // overflowing at extreme coordinates.
        if (readOnly || village == null || village.origin != Origin.GENERATED || !validLegacyKey(key)
                || reservedIds.contains(id) || reservedKeys.contains(key)
                || !key.dimension().equals(village.legacyKey.dimension())
                || Math.abs((long) key.anchorX() - village.legacyKey.anchorX()) > 8L
                || Math.abs((long) key.anchorZ() - village.legacyKey.anchorZ()) > 8L) return false;
        UUID existing = legacyAliases.get(key);
        // A key already mapped succeeds only when it maps to this same village, so a repeated call
        // is harmless and a key owned by another village is refused without change.
        if (existing != null) return id.equals(existing);
        // The revision check keeps changed() from overflowing the counter.
        if (village.aliases.size() >= MAX_ALIASES || village.revision == Long.MAX_VALUE) return false;
        village.aliases.add(key);
        legacyAliases.put(key, id);
        changed(village);
        return true;
    }

    /**
     * Lists only visible villages, sorted by UUID so callers see a stable order.
     */
    public List<VillageView> villages() {
        return villages.values().stream()
                .filter(v -> !reservedIds.contains(v.id) && !reservedKeys.contains(v.legacyKey))
                .sorted((a, b) -> a.id.compareTo(b.id))
                .map(MutableVillage::view).toList();
    }
    /**
     * Returns a copy so callers cannot alter the live zone list, and an empty list for hidden or
     * unknown villages.
     */
    public List<Zone> zones(UUID id) { return village(id).isEmpty() ? List.of() : List.copyOf(villages.get(id).zones); }

    /** Hard-bounded lookup of villages whose arrival point lies near the position. */
    public List<VillageView> nearVillages(String dimension, BlockPos pos, int radius, int limit) {
        // The radius is capped at 128 and the result at 128 entries, which bounds the chunk scan
        // to at most 17 by 17 chunks.
        if (dimension == null || pos == null || radius < 0 || radius > 128 || limit <= 0) return List.of();
        Map<Long, Set<UUID>> index = arrivalIndex.getOrDefault(dimension, Map.of());
        Set<UUID> candidates = new HashSet<>();
        // Shift binds looser than subtraction, so each bound is (coordinate - radius) >> 4, an
        // arithmetic floor to the chunk. With x = 100 and radius 20 this scans chunks 80>>4 = 5
        // through 120>>4 = 7, and x = -5 falls in chunk -1.
        for (int x = pos.getX() - radius >> 4; x <= pos.getX() + radius >> 4; x++)
            for (int z = pos.getZ() - radius >> 4; z <= pos.getZ() + radius >> 4; z++)
                candidates.addAll(index.getOrDefault(ChunkPos.pack(x, z), Set.of()));
        // The chunk scan over-collects, so each candidate is rechecked against a square of the
        // radius around pos and a 32-block vertical window, then ordered by squared distance to
        // its arrival point.
        return candidates.stream().map(this::village).flatMap(Optional::stream)
                .filter(v -> Math.abs((long) v.arrival.getY() - pos.getY()) <= 32
                        && Math.abs((long) v.arrival.getX() - pos.getX()) <= radius
                        && Math.abs((long) v.arrival.getZ() - pos.getZ()) <= radius)
                .sorted(Comparator.comparingDouble(v -> v.arrival.distSqr(pos)))
                .limit(Math.min(128, limit)).toList();
    }

    /**
     * Adds the village to the chunk bucket that holds its current arrival; whenever the arrival
     * moves, callers must unindex the old arrival first or the old bucket keeps a stale id.
     */
    private void indexArrival(MutableVillage village) {
        arrivalIndex.computeIfAbsent(village.legacyKey.dimension(), ignored -> new HashMap<>())
                .computeIfAbsent(ChunkPos.pack(village.arrival.getX() >> 4, village.arrival.getZ() >> 4),
                        ignored -> new HashSet<>()).add(village.id);
    }

    /**
     * Finds the bucket from the current arrival field, removes the id, and prunes emptied buckets
     * and dimensions, so it must run before the arrival changes.
     */
    private void unindexArrival(MutableVillage village) {
        Map<Long, Set<UUID>> dimension = arrivalIndex.get(village.legacyKey.dimension());
        if (dimension == null) return;
        long chunk = ChunkPos.pack(village.arrival.getX() >> 4, village.arrival.getZ() >> 4);
        Set<UUID> ids = dimension.get(chunk);
        if (ids != null) {
            ids.remove(village.id);
            if (ids.isEmpty()) dimension.remove(chunk);
        }
        if (dimension.isEmpty()) arrivalIndex.remove(village.legacyKey.dimension());
    }

    /** Only a single zone match resolves; ambiguous positions resolve to nothing. */
    public Optional<VillageView> resolveAt(String dimension, BlockPos pos) {
        // Two or more matching villages count as ambiguous and resolve to empty, as does no match
        // at all.
        List<VillageView> matches = candidatesAt(dimension, pos);
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }
    /** More than one active village zone contains the position. */
    public boolean isAmbiguousAt(String dimension, BlockPos pos) { return candidatesAt(dimension, pos).size() > 1; }

    /**
     * The chunk index narrows the search to villages with a zone in pos's chunk column, and each
     * is then tested with exact zone containment. Stopping at two matches is enough to tell none,
     * one and several apart.
     */
    private List<VillageView> candidatesAt(String dimension, BlockPos pos) {
        if (pos == null || dimension == null) return List.of();
        Set<UUID> ids = zoneIndex.getOrDefault(dimension, Map.of())
                .getOrDefault(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), Set.of());
        return ids.stream().map(this::village).flatMap(Optional::stream)
                .filter(v -> !reservedKeys.contains(v.legacyKey)
                        && zones(v.id).stream().anyMatch(zone -> zone.contains(pos))).limit(2).toList();
    }

    /**
     * Registers the village in every chunk column the zone overlaps; a valid zone spans at most 25
     * blocks per horizontal axis, so at most 3 by 3 chunks. Indexing an already indexed zone only
     * re-adds the id to the same sets.
     */
    private void indexZone(MutableVillage village, Zone zone) {
        Map<Long, Set<UUID>> dimension = zoneIndex.computeIfAbsent(
                village.legacyKey.dimension(), ignored -> new HashMap<>());
        for (int x = zone.minX >> 4; x <= zone.maxX >> 4; x++)
            for (int z = zone.minZ >> 4; z <= zone.maxZ >> 4; z++)
                dimension.computeIfAbsent(ChunkPos.pack(x, z), ignored -> new HashSet<>()).add(village.id);
    }

    public Mutation confirmZone(UUID actor, UUID id, long expectedRevision, Zone zone) {
        // Zone confirmation needs the caller's expected revision and must come from either the
        // founder or a delegate.
        Mutation access = access(actor, id, expectedRevision);
        if (access != Mutation.APPLIED) return access;
        MutableVillage village = villages.get(id);
        if (zone == null || !zone.valid()) return Mutation.INVALID;
        // A zone equal to a stored one, by record equality on all six bounds, changes nothing and
        // leaves the revision alone.
        if (village.zones.contains(zone)) return Mutation.UNCHANGED;
        // Besides the zone cap and the 128-block horizontal, 32-block vertical locality to the
        // arrival, the first zone must contain the arrival point and each later zone must touch an
        // existing one, so zones added here stay linked to the arrival zone.
        if (village.zones.size() >= MAX_ZONES || !zone.localTo(village.arrival, 128)
                || (village.zones.isEmpty() ? !zone.contains(village.arrival)
                : village.zones.stream().noneMatch(existing -> existing.touches(zone))))
            return Mutation.INVALID;
        village.zones.add(zone);
        indexZone(village, zone);
        changed(village);
        return Mutation.APPLIED;
    }

    /** Generated ids are derived deterministically from the legacy key. */
    public Optional<VillageView> registerGenerated(
            VillageLifeState.VillageKey key,
            BlockPos arrival,
            String name
    ) {
        // An existing village under the key, or under an alias equal to it, is returned as is, so
        // repeated registrations return the same view.
        if (readOnly || key == null || reservedKeys.contains(key)) return Optional.empty();
        Optional<VillageView> existing = byLegacy(key);
        if (existing.isPresent()) return existing;
        // The id is a name-based UUID built from the dimension and anchor coordinates, so the same
        // key always produces the same id.
        UUID id = UUID.nameUUIDFromBytes(
                ("village-quest/generated/" + key.dimension() + "/" + key.anchorX() + "/" + key.anchorZ())
                        .getBytes(StandardCharsets.UTF_8));
        return register(id, null, Origin.GENERATED, key, arrival, name);
    }

    public Optional<VillageView> registerCustom(
            UUID id,
            UUID founder,
            VillageLifeState.VillageKey key,
            BlockPos arrival,
            String name
    ) {
        // Custom villages require a founder; everything else goes through the shared register
        // checks.
        if (founder == null) return Optional.empty();
        return register(id, founder, Origin.CUSTOM, key, arrival, name);
    }

    /**
     * Commits every custom-founding authority together or not at all. The village, its first zone,
     * the Council anchor and the optional founding claim are applied to a staged copy and adopted
     * only after all of them succeed.
     */
    public FoundingResult foundCustom(
            UUID id,
            UUID actor,
            VillageLifeState.VillageKey key,
            BlockPos arrival,
            String name,
            UUID anchorId,
            Direction facing,
            BuildingScanner.Range range,
            BuildingScanner.Report report,
            long reportTick,
            long now,
            List<VillageFoundingRegistry.Resident> residents,
            boolean fullyLoaded
    ) {
        // Both this state and the founding registry must be writable, and the caller must report
        // the area as fully loaded; otherwise the result is READ_ONLY or UNKNOWN before any input
        // is checked.
        if (readOnly || founding.readOnly()) return new FoundingResult(FoundingCode.READ_ONLY, id);
        if (!fullyLoaded) return new FoundingResult(FoundingCode.UNKNOWN, id);
        // The Council report must be valid and taken at most 40 ticks before now, so for
        // reportTick 1000 the call is accepted up to now 1040. A non-empty resident list may hold
        // at most 64 entries, and select must pick exactly three of them relative to the arrival;
        // an empty list skips the founding claim.
        if (actor == null || id == null || anchorId == null || !validPosition(arrival) || !validLegacyKey(key)
                || safeName(name) == null || range == null || facing == null || !facing.getAxis().isHorizontal()
                || report == null || report.role() != BuildingScanner.Role.COUNCIL
                || report.status() != BuildingScanner.Status.VALID || reportTick < 0 || now < reportTick
                || now - reportTick > 40 || residents == null || residents.size() > 64
                || (!residents.isEmpty() && VillageFoundingRegistry.select(residents, arrival).size() != 3)) {
            return new FoundingResult(FoundingCode.INVALID, id);
        }

        MutableVillage existing = villages.get(id);
        if (existing != null) {
            // Same founder, key and Council anchor is a repeat; anything else conflicts.
            boolean same = existing.origin == Origin.CUSTOM && actor.equals(existing.founder)
                    && key.equals(existing.legacyKey)
                    && anchors.official(id, BuildingScanner.Role.COUNCIL)
                            .filter(a -> a.id().equals(anchorId)).isPresent();
            return new FoundingResult(same ? FoundingCode.UNCHANGED : FoundingCode.CONFLICT, id);
        }

        // Serializing and re-reading the whole state yields a separate state built from the saved
        // tag, so every step below changes only that copy and any failure returns with the live
        // state untouched.
        LivingKingdomsState staged = fromNbt(toNbt(this));
        Optional<VillageView> proposed = staged.registerCustom(id, actor, key, arrival, name);
        if (proposed.isEmpty()) return new FoundingResult(FoundingCode.CONFLICT, id);
        // The first zone is centered on the arrival with the scanner's horizontal and vertical
        // ranges as half-extents. It must still pass Zone.valid, so a horizontal range above 12 or
        // a vertical range above 8 makes the zone too large and the founding INVALID.
        Zone zone = new Zone(
                arrival.getX() - range.horizontal, arrival.getX() + range.horizontal,
                arrival.getY() - range.vertical, arrival.getY() + range.vertical,
                arrival.getZ() - range.horizontal, arrival.getZ() + range.horizontal);
        // A freshly registered village has revision 0, which is why 0 is passed as the expected
        // revision; applying the zone raises it to 1.
        if (staged.confirmZone(actor, id, 0L, zone) != Mutation.APPLIED)
            return new FoundingResult(FoundingCode.INVALID, id);
        // Later steps use the revision after the zone was added, so they pass the staleness check
        // in access.
        long revision = staged.village(id).orElseThrow().revision();
        var anchor = staged.anchors.bind(actor, id, revision, anchorId, -1, arrival,
                facing, range, report, reportTick, now);
        if (anchor != KingdomAnchorRegistry.Result.APPLIED)
            return new FoundingResult(anchor == KingdomAnchorRegistry.Result.READ_ONLY
                    ? FoundingCode.READ_ONLY : FoundingCode.CONFLICT, id);
        // Without residents no founding claim is made, and the proof counts as applied.
        var proof = residents.isEmpty() ? VillageFoundingRegistry.Result.APPLIED
                : staged.founding.claim(actor, id, revision, residents, true, true);
        if (proof != VillageFoundingRegistry.Result.APPLIED)
            return new FoundingResult(proof == VillageFoundingRegistry.Result.READ_ONLY
                    ? FoundingCode.READ_ONLY : FoundingCode.CONFLICT, id);

        // The staged village object itself is moved into the live maps and indexed here, since the
        // live indexes never saw it. The live anchor and founding registries then take their new
        // entries from the staged registries by anchor id and village id.
        MutableVillage village = staged.villages.get(id);
        villages.put(id, village);
        legacyAliases.put(village.legacyKey, id);
        indexArrival(village);
        village.zones.forEach(bounds -> indexZone(village, bounds));
        anchors.adoptNew(staged.anchors, anchorId);
        if (!residents.isEmpty()) founding.adoptNew(staged.founding, id);
        setDirty();
        return new FoundingResult(FoundingCode.APPLIED, id);
    }

    /**
     * Binds a building anchor from a valid scan report, extending the village's zones and moving
     * its Council as needed; all changes are made on a staged copy and adopted together.
     */
    public KingdomAnchorRegistry.Result confirmBuilding(
            UUID actor,
            UUID id,
            long villageRevision,
            UUID anchorId,
            long anchorRevision,
            BlockPos position,
            Direction facing,
            BuildingScanner.Range range,
            BuildingScanner.Report report,
            long reportTick,
            long now
    ) {
        // Passing a null name means no rename step is attempted.
        return confirmBuilding(actor, id, villageRevision, anchorId, anchorRevision, position, facing,
                range, report, reportTick, now, null);
    }

    /** As above, additionally renaming the village when a Council is confirmed and a name is given. */
    public KingdomAnchorRegistry.Result confirmBuilding(
            UUID actor,
            UUID id,
            long villageRevision,
            UUID anchorId,
            long anchorRevision,
            BlockPos position,
            Direction facing,
            BuildingScanner.Range range,
            BuildingScanner.Report report,
            long reportTick,
            long now,
            String name
    ) {
        // Writability is checked before authority, and authority before the revision, so a
        // read-only state reports READ_ONLY even to unauthorized callers.
        if (readOnly || founding.readOnly()) return KingdomAnchorRegistry.Result.READ_ONLY;
        if (!canManageVillage(actor, id)) return KingdomAnchorRegistry.Result.UNAUTHORIZED;
        // canManageVillage has already ensured that the village exists and is visible, so
        // orElseThrow cannot fail here.
        VillageView current = village(id).orElseThrow();
        if (current.revision() != villageRevision || villageRevision < 0) return KingdomAnchorRegistry.Result.STALE;
        // A valid scan of any role counts as evidence if it is at most 40 ticks old.
        if (!validPosition(position) || range == null || report == null
                || report.status() != BuildingScanner.Status.VALID || now < reportTick || reportTick < 0
                || now - reportTick > 40)
            return KingdomAnchorRegistry.Result.NO_EVIDENCE;

        // All steps run on a serialized copy, and each step reads the village's new revision
        // before the next call, since each applied mutation increments it and access rejects a
        // stale expectation. For a starting revision of 4, moving the Council gives 5, adding its
        // zone gives 6, and the repeated move returns UNCHANGED at 6, which bind then receives.
        LivingKingdomsState staged = fromNbt(toNbt(this));
        long revision = villageRevision;
        boolean council = report.role() == BuildingScanner.Role.COUNCIL;

        // A generated village without recorded zones first moves its arrival to the Council site.
        if (council && current.origin() == Origin.GENERATED && staged.zones(id).isEmpty()) {
            // With no zones, moveCouncil accepts any valid position, and moving the arrival onto
            // the Council first lets the Council-centered zone below pass confirmZone's rule that
            // a first zone contain the arrival.
            Mutation moved = staged.moveCouncil(actor, id, revision, position);
            if (moved != Mutation.APPLIED && moved != Mutation.UNCHANGED)
                return KingdomAnchorRegistry.Result.INVALID;
            revision = staged.village(id).orElseThrow().revision();
        }

        // Custom villages gain a zone for every confirmed building, generated villages only for a
        // Council; the zone is centered on the building with the scan range as half-extents.
        if (current.origin() == Origin.CUSTOM || council) {
            Zone zone = new Zone(position.getX() - range.horizontal, position.getX() + range.horizontal,
                    position.getY() - range.vertical, position.getY() + range.vertical,
                    position.getZ() - range.horizontal, position.getZ() + range.horizontal);
            Mutation extended = staged.confirmZone(actor, id, revision, zone);
            if (extended != Mutation.APPLIED && extended != Mutation.UNCHANGED)
                return KingdomAnchorRegistry.Result.INVALID;
            revision = staged.village(id).orElseThrow().revision();
        }

        if (council) {
            // For a Council already moved above this returns UNCHANGED; otherwise the new zone
            // containing the position lets the move pass the in-zone check.
            Mutation moved = staged.moveCouncil(actor, id, revision, position);
            if (moved != Mutation.APPLIED && moved != Mutation.UNCHANGED)
                return KingdomAnchorRegistry.Result.INVALID;
            revision = staged.village(id).orElseThrow().revision();
        }

        KingdomAnchorRegistry.Result result = staged.anchors.bind(actor, id, revision, anchorId,
                anchorRevision, position, facing, range, report, reportTick, now);
        // Only APPLIED or UNCHANGED continue; any other bind result is returned as is and the
        // staged copy is dropped.
        if (result != KingdomAnchorRegistry.Result.APPLIED && result != KingdomAnchorRegistry.Result.UNCHANGED)
            return result;
        if (name != null) {
            // A name is accepted only together with a Council confirmation, and it must pass the
            // same sanitizing as at registration.
            if (!council || !validName(name)) return KingdomAnchorRegistry.Result.INVALID;
            Mutation renamed = staged.rename(actor, id,
                    staged.village(id).orElseThrow().revision(), name);
            if (renamed != Mutation.APPLIED && renamed != Mutation.UNCHANGED)
                return KingdomAnchorRegistry.Result.INVALID;
        }

        // The old arrival is unindexed through the live village before that village is replaced,
        // then the staged village's arrival and all its zones are indexed. Re-adding zones that
        // are already indexed is harmless because the buckets are sets.
        MutableVillage changed = staged.villages.get(id);
        unindexArrival(villages.get(id));
        villages.put(id, changed);
        indexArrival(changed);
        changed.zones.forEach(indexedZone -> indexZone(changed, indexedZone));
        anchors.adoptReplacement(staged.anchors, anchorId);
        // The data is marked dirty even when bind returned UNCHANGED.
        setDirty();
        return result;
    }

    private Optional<VillageView> register(
            UUID id,
            UUID founder,
            Origin origin,
            VillageLifeState.VillageKey key,
            BlockPos arrival,
            String name
    ) {
        String safeName = safeName(name);
        // Names are sanitized before storage, and a reserved id or key blocks registration.
        if (readOnly || id == null || !validLegacyKey(key) || !validPosition(arrival)
                || safeName == null || reservedIds.contains(id) || reservedKeys.contains(key))
            return Optional.empty();
        MutableVillage existing = villages.get(id);
        // Re-registering under an existing id returns the stored view only when origin, founder
        // and primary key all match, so an identical call is idempotent and any mismatch is
        // refused.
        if (existing != null)
            return existing.origin == origin && Objects.equals(existing.founder, founder)
                    && existing.legacyKey.equals(key)
                    ? Optional.of(existing.view()) : Optional.empty();
        // A key already used as the primary key or alias of another village is refused, and the
        // cap counts quarantined entries so they keep their slots.
        if (legacyAliases.containsKey(key) || villages.size() + quarantined.size() >= MAX_VILLAGES)
            return Optional.empty();

        // New villages start at revision 0 with no zones, delegates or aliases; register itself
        // does not bump the revision.
        MutableVillage village = new MutableVillage(id, founder, origin, key, arrival, safeName);
        villages.put(id, village);
        indexArrival(village);
        legacyAliases.put(key, id);
        setDirty();
        return Optional.of(village.view());
    }

    public boolean canManageVillage(UUID actor, UUID id) {
        MutableVillage village = id == null ? null : villages.get(id);
        // Generated villages have no founder, so only delegates, such as recognized mediators, can
        // manage them.
        return !readOnly && actor != null && village != null
                && !reservedIds.contains(id) && !reservedKeys.contains(village.legacyKey)
                && (actor.equals(village.founder) || village.delegates.contains(actor));
    }
    public Mutation rename(UUID actor, UUID id, long expectedRevision, String name) {
        Mutation access = access(actor, id, expectedRevision);
        if (access != Mutation.APPLIED) return access;
        String safeName = safeName(name);
        if (safeName == null) return Mutation.INVALID;
        MutableVillage village = villages.get(id);
        // The comparison runs after sanitizing, so a name that differs only by surrounding
        // whitespace or normalization is UNCHANGED and keeps the revision.
        if (village.name.equals(safeName)) return Mutation.UNCHANGED;
        village.name = safeName;
        changed(village);
        return Mutation.APPLIED;
    }

    public Mutation moveCouncil(UUID actor, UUID id, long expectedRevision, BlockPos arrival) {
        Mutation access = access(actor, id, expectedRevision);
        if (access != Mutation.APPLIED) return access;
        if (!validPosition(arrival)) return Mutation.INVALID;
        MutableVillage village = villages.get(id);
        if (village.arrival.equals(arrival)) return Mutation.UNCHANGED;
        // The new Council must lie inside one recorded zone and stay local to all of them.
        boolean containsArrival = village.zones.stream().anyMatch(zone -> zone.contains(arrival));
        boolean withinArrivalRadius = village.zones.stream().allMatch(zone -> zone.localTo(arrival, 128));
        // A village without zones accepts any valid position, which is what lets confirmBuilding
        // move a zoneless generated village onto its Council.
        if (!village.zones.isEmpty() && (!containsArrival || !withinArrivalRadius))
            return Mutation.INVALID;
        // Unindexing must happen while the field still holds the old arrival, since the bucket is
        // found from it.
        unindexArrival(village);
        village.arrival = arrival.immutable();
        indexArrival(village);
        changed(village);
        return Mutation.APPLIED;
    }

    public Mutation setDelegate(UUID actor, UUID id, long expectedRevision, UUID delegate, boolean allowed) {
        MutableVillage village = id == null ? null : villages.get(id);
        if (readOnly) return Mutation.READ_ONLY;
        // Only the founder may change delegates, so delegates cannot appoint others, and generated
        // villages, having no founder, always get UNAUTHORIZED here. The founder check runs before
        // access, so a delegate is refused even though access alone would let it through.
        if (village == null || actor == null || !actor.equals(village.founder))
            return Mutation.UNAUTHORIZED;
        Mutation access = access(actor, id, expectedRevision);
        if (access != Mutation.APPLIED) return access;
        if (delegate == null || delegate.equals(village.founder)) return Mutation.INVALID;
        // The cap applies only to adding a new delegate; re-adding an existing one reaches
        // UNCHANGED below.
        if (allowed && village.delegates.size() >= MAX_DELEGATES && !village.delegates.contains(delegate))
            return Mutation.INVALID;
        // Set add and remove report whether anything changed, which decides between UNCHANGED and
        // APPLIED.
        boolean changed = allowed ? village.delegates.add(delegate) : village.delegates.remove(delegate);
        if (!changed) return Mutation.UNCHANGED;
        changed(village);
        return Mutation.APPLIED;
    }

    /** Recognizes an externally verified mediator of a generated village as a revisioned delegate, never as owner. */
    public boolean recognizeMediator(UUID id, UUID actor, boolean serverVerifiedEligible) {
        MutableVillage village = id == null ? null : villages.get(id);
        // No expected revision is taken from the caller, and eligibility comes from the flag.
        // Adding an actor already present returns false, and the revision check keeps changed()
        // from overflowing.
        if (readOnly || !serverVerifiedEligible || actor == null || village == null
                || village.origin != Origin.GENERATED || reservedIds.contains(id)
                || reservedKeys.contains(village.legacyKey)
                || village.delegates.size() >= MAX_DELEGATES || village.revision == Long.MAX_VALUE
                || !village.delegates.add(actor)) return false;
        changed(village);
        return true;
    }

    private Mutation access(UUID actor, UUID id, long expectedRevision) {
        // The check order decides the reported code: READ_ONLY, then UNAUTHORIZED, then STALE.
        if (readOnly) return Mutation.READ_ONLY;
        if (!canManageVillage(actor, id)) return Mutation.UNAUTHORIZED;
        MutableVillage village = villages.get(id);
        if (expectedRevision < 0 || village.revision != expectedRevision) return Mutation.STALE;
        // A village at Long.MAX_VALUE can no longer change because another increment would
        // overflow, so it reports READ_ONLY.
        return village.revision == Long.MAX_VALUE ? Mutation.READ_ONLY : Mutation.APPLIED;
    }

    private void changed(MutableVillage village) {
        // Every accepted mutation goes through here, so the revision counts applied changes and
        // serves as the token that access compares against the caller's expectation.
        village.revision++;
        setDirty();
    }

    private static boolean validPosition(BlockPos pos) {
        // The long casts matter: as an int, Math.abs of Integer.MIN_VALUE stays negative and would
        // pass, while as a long it is 2147483648 and fails. This is how the MIN_VALUE defaults
        // used when loading reject missing coordinates.
        return pos != null
                && Math.abs((long) pos.getX()) <= 30_000_000
                && Math.abs((long) pos.getZ()) <= 30_000_000
                && Math.abs((long) pos.getY()) <= 4096;
    }

    private static boolean validLegacyKey(VillageLifeState.VillageKey key) {
        // Only the anchor coordinates are bounded; the dimension string is not checked.
        return key != null
                && Math.abs((long) key.anchorX()) <= 30_000_000
                && Math.abs((long) key.anchorZ()) <= 30_000_000;
    }

    public static boolean validName(String raw) {
        // Uses the same sanitizer as storage, so a name that passes here is stored without
        // rejection.
        return safeName(raw) != null;
    }

    private static String safeName(String raw) {
        // Control characters, format characters such as the zero-width joiner, and the section
        // sign that Minecraft uses for text formatting reject the whole name rather than being
        // stripped.
        if (raw == null || raw.codePoints().anyMatch(cp ->
                Character.isISOControl(cp)
                        || Character.getType(cp) == Character.FORMAT
                        || cp == 0x00A7)) return null;
        // After stripping and NFC normalization, a name must be non-blank and at most 48 code
        // points, so a character outside the Basic Multilingual Plane counts once; "  Old Mill  "
        // is stored as "Old Mill".
        String value = Normalizer.normalize(raw.strip(), Normalizer.Form.NFC);
        return value.isBlank() || value.codePointCount(0, value.length()) > 48 ? null : value;
    }

    static LivingKingdomsState fromNbt(CompoundTag root) {
        LivingKingdomsState state = new LivingKingdomsState();
        // A null tag gives an empty, writable state.
        if (root == null) return state;
        // Keeps a copy of the whole tag so keys this code does not read are written back on save.
        state.retainedRoot = root.copy();
        int schema = root.getIntOr("schemaVersion", 0);
        ListTag entries = root.getListOrEmpty("villages");
        // An unknown schema or an oversized list makes the whole state read-only rather than
        // dropping data, and no village is loaded.
        if (schema > SCHEMA || schema < 0 || entries.size() > MAX_VILLAGES) {
            state.readOnly = true;
            return state;
        }
        for (int index = 0; index < entries.size(); index++) {
            // A non-compound element also makes the state read-only; villages already read stay in
            // memory, but saving returns the original tag.
            if (!(entries.get(index) instanceof CompoundTag)) {
                state.readOnly = true;
                return state;
            }
            CompoundTag entry = entries.getCompoundOrEmpty(index);
            // Any parse failure in this block sends the entry to quarantine instead of aborting
            // the load. This includes UUID.fromString or Origin.valueOf on an empty default, and
            // orElseThrow on a delegate that is not a string.
            try {
                UUID id = UUID.fromString(entry.getStringOr("id", ""));
                VillageLifeState.VillageKey key = readLegacyKey(entry);
                Origin origin = Origin.valueOf(entry.getStringOr("origin", ""));
                // Generated entries ignore any stored founder, so they always load without an
                // owner.
                UUID founder = origin == Origin.CUSTOM
                        ? UUID.fromString(entry.getStringOr("founder", ""))
                        : null;
                // Missing coordinates default to Integer.MIN_VALUE, which validPosition rejects.
                BlockPos arrival = new BlockPos(
                        entry.getIntOr("arrivalX", Integer.MIN_VALUE),
                        entry.getIntOr("arrivalY", Integer.MIN_VALUE),
                        entry.getIntOr("arrivalZ", Integer.MIN_VALUE));
                String name = safeName(entry.getStringOr("name", ""));
                // A second entry reusing an id or primary key is quarantined, and its reserved id
                // or key then hides the first village as well.
                if (name == null || !validPosition(arrival) || state.villages.containsKey(id)
                        || state.legacyAliases.containsKey(key))
                    throw new IllegalArgumentException("Conflicting village");

                MutableVillage village = new MutableVillage(id, founder, origin, key, arrival, name);
                // Keeps the raw entry so toNbt writes its unknown keys back.
                village.retained = entry.copy();
                village.population = VillagePopulationHistory.fromNbt(entry.get("population"));
                // Absent lists are fine, but a present field of another tag type rejects the entry
                // rather than loading as empty.
                for (String field : List.of("zones", "aliases", "delegates"))
                    if (entry.contains(field) && !(entry.get(field) instanceof ListTag))
                        throw new IllegalArgumentException("Invalid list payload");
                // A negative stored revision is clamped to 0.
                village.revision = Math.max(0L, entry.getLongOr("revision", 0L));
                ListTag delegates = entry.getListOrEmpty("delegates");
                if (delegates.size() > MAX_DELEGATES) throw new IllegalArgumentException("Too many delegates");
                for (int delegate = 0; delegate < delegates.size(); delegate++)
                    village.delegates.add(UUID.fromString(delegates.getString(delegate).orElseThrow()));

                ListTag zones = entry.getListOrEmpty("zones");
                if (zones.size() > MAX_ZONES) throw new IllegalArgumentException("Too many zones");
                for (int z = 0; z < zones.size(); z++) {
                    if (!(zones.get(z) instanceof CompoundTag bounds))
                        throw new IllegalArgumentException("Invalid zone");
                    Zone zone = new Zone(bounds.getIntOr("minX", Integer.MIN_VALUE),
                            bounds.getIntOr("maxX", Integer.MIN_VALUE),
                            bounds.getIntOr("minY", Integer.MIN_VALUE),
                            bounds.getIntOr("maxY", Integer.MIN_VALUE),
                            bounds.getIntOr("minZ", Integer.MIN_VALUE),
                            bounds.getIntOr("maxZ", Integer.MIN_VALUE));
                    // Loaded zones must pass the same size and locality checks as confirmZone; the
                    // touch and first-zone rules apply only when zones are added.
                    if (!zone.valid() || !zone.localTo(arrival, 128))
                        throw new IllegalArgumentException("Invalid bounds");
                    village.zones.add(zone);
                    // The original zone tag is kept under its bounds so extra keys in it survive
                    // the next save.
                    village.zonePayloads.put(zone, bounds.copy());
                }

                ListTag aliases = entry.getListOrEmpty("aliases");
                if (aliases.size() > MAX_ALIASES) throw new IllegalArgumentException("Too many aliases");
                for (int a = 0; a < aliases.size(); a++) {
                    if (!(aliases.get(a) instanceof CompoundTag aliasTag))
                        throw new IllegalArgumentException("Invalid alias");
                    VillageLifeState.VillageKey alias = readLegacyKey(aliasTag);
                    // Aliases load only for generated villages and must meet the same 8-block rule
                    // as recognizeLegacyAlias; an alias already taken by an earlier village
                    // rejects this whole entry.
                    if (origin != Origin.GENERATED || !alias.dimension().equals(key.dimension())
                            || Math.abs((long) alias.anchorX() - key.anchorX()) > 8L
                            || Math.abs((long) alias.anchorZ() - key.anchorZ()) > 8L
                            || state.legacyAliases.containsKey(alias))
                        throw new IllegalArgumentException("Conflicting alias");
                    village.aliases.add(alias);
                }

                // Maps and indexes are updated only after the whole entry has parsed, so a
                // rejected entry leaves no partial registration.
                state.villages.put(id, village);
                state.indexArrival(village);
                state.legacyAliases.put(key, id);
                village.aliases.forEach(registeredAlias -> state.legacyAliases.put(registeredAlias, id));
                village.zones.forEach(registeredZone -> state.indexZone(village, registeredZone));
            } catch (IllegalArgumentException | NoSuchElementException ignored) {
                // The two reservations are attempted independently, so an entry with a bad id but
                // a readable key still reserves its key.
                state.quarantined.add(entry.copy());
                try { state.reservedIds.add(UUID.fromString(entry.getStringOr("id", ""))); }
                catch (IllegalArgumentException ignoredId) {/* no parseable id to reserve */}
                try { state.reservedKeys.add(readLegacyKey(entry)); }
                catch (IllegalArgumentException ignoredKey) {/* no reliable coordinate to reserve */}
            }
        }
        /* Founding proofs are loaded only after every village body has been read. */
        state.founding.load(root.get("founding"));
        state.anchors.load(root.get("anchors"));
        state.people.load(root.get("people"));
        state.tavernGuests.load(root.get("tavernGuests"));
        state.markets.load(root.get("markets"));
        state.marketPlaces.load(root.get("marketPlaces"));
        state.marketHomes.load(root.get("marketHomes"));
        state.marketDays.load(root.get("marketDays"));
        state.recognition.load(root.get("recognition"));
        state.diplomacy.load(root.get("diplomacy"));
        state.relations.load(root.get("relations"));
        state.autonomy.load(root.get("autonomy"));
        // Called once autonomy has loaded; placing it before that load would run it before
        // autonomy data is in this state.
        state.diplomacy.validateAutonomousEvidence();
        state.crises.load(root.get("crises"));
        state.marketTravel.load(root.get("marketTravel"));
        return state;
    }

    private static VillageLifeState.VillageKey readLegacyKey(CompoundTag entry) {
        // Missing legacy coordinates default to Integer.MIN_VALUE and throw here; fromNbt catches
        // the IllegalArgumentException and quarantines the entry.
        int x = entry.getIntOr("legacyX", Integer.MIN_VALUE);
        int z = entry.getIntOr("legacyZ", Integer.MIN_VALUE);
        if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000)
            throw new IllegalArgumentException("Invalid legacy coordinate");
        return new VillageLifeState.VillageKey(entry.getStringOr("dimension", ""), x, z);
    }

    static CompoundTag toNbt(LivingKingdomsState state) {
        // A read-only state writes back exactly what it loaded, so data it could not read is not
        // overwritten.
        if (state.readOnly) return state.retainedRoot.copy();
        CompoundTag root = state.retainedRoot.copy();
        // Starting from the retained root keeps unknown top-level keys; the schema and every known
        // section are then overwritten.
        root.putInt("schemaVersion", SCHEMA);
        ListTag entries = new ListTag();
        // Villages are written in UUID order, and delegates and aliases are sorted, so the same
        // state always produces the same tag.
        state.villages.values().stream().sorted((a, b) -> a.id.compareTo(b.id)).forEach(village -> {
            CompoundTag entry = village.retained.copy();
            entry.putString("id", village.id.toString());
            entry.putString("origin", village.origin.name());
            entry.putString("dimension", village.legacyKey.dimension());
            entry.putInt("legacyX", village.legacyKey.anchorX());
            entry.putInt("legacyZ", village.legacyKey.anchorZ());
            entry.putInt("arrivalX", village.arrival.getX());
            entry.putInt("arrivalY", village.arrival.getY());
            entry.putInt("arrivalZ", village.arrival.getZ());
            entry.putString("name", village.name);
            entry.putLong("revision", village.revision);
            entry.put("population", village.population.toNbt());
            if (village.founder != null) entry.putString("founder", village.founder.toString());

            ListTag delegates = new ListTag();
            village.delegates.stream().sorted().forEach(id ->
                    delegates.add(StringTag.valueOf(id.toString())));
            entry.put("delegates", delegates);

            ListTag zones = new ListTag();
            for (Zone zone : village.zones) {
                // Extra keys from the loaded zone tag are reused, while a zone added at run time
                // starts from an empty tag.
                CompoundTag bounds = village.zonePayloads.getOrDefault(zone, new CompoundTag()).copy();
                bounds.putInt("minX", zone.minX); bounds.putInt("maxX", zone.maxX);
                bounds.putInt("minY", zone.minY); bounds.putInt("maxY", zone.maxY);
                bounds.putInt("minZ", zone.minZ); bounds.putInt("maxZ", zone.maxZ);
                zones.add(bounds);
            }
            entry.put("zones", zones);

            ListTag aliases = new ListTag();
            // Aliases are ordered by anchor X, then Z; every alias shares the village's dimension,
            // so the dimension is not compared.
            village.aliases.stream().sorted((a, b) -> a.anchorX() == b.anchorX()
                    ? Integer.compare(a.anchorZ(), b.anchorZ())
                    : Integer.compare(a.anchorX(), b.anchorX())).forEach(alias -> {
                CompoundTag aliasEntry = new CompoundTag();
                aliasEntry.putString("dimension", alias.dimension());
                aliasEntry.putInt("legacyX", alias.anchorX());
                aliasEntry.putInt("legacyZ", alias.anchorZ());
                aliases.add(aliasEntry);
            });
            entry.put("aliases", aliases);
            entries.add(entry);
        });
        // Quarantined entries follow the live ones unchanged, so a later load sees them again.
        state.quarantined.forEach(entry -> entries.add(entry.copy()));
        root.put("villages", entries);
        // Sub-registry sections are always rewritten from their live state.
        root.put("anchors", state.anchors.toNbt());
        root.put("founding", state.founding.toNbt());
        root.put("people", state.people.toNbt());
        root.put("tavernGuests", state.tavernGuests.toNbt());
        root.put("markets", state.markets.toNbt());
        root.put("marketPlaces", state.marketPlaces.toNbt());
        root.put("marketHomes", state.marketHomes.toNbt());
        root.put("marketDays", state.marketDays.toNbt());
        root.put("marketTravel", state.marketTravel.toNbt());
        root.put("recognition", state.recognition.toNbt());
        root.put("diplomacy", state.diplomacy.toNbt());
        root.put("relations", state.relations.toNbt());
        root.put("autonomy", state.autonomy.toNbt());
        root.put("crises", state.crises.toNbt());
        return root;
    }

    public enum Origin { GENERATED, CUSTOM }
    /**
     * UNCHANGED means the request passed every check but altered nothing, and the revision stays
     * as it was.
     */
    public enum Mutation { APPLIED, UNCHANGED, UNAUTHORIZED, STALE, INVALID, READ_ONLY }
    /**
     * UNKNOWN is returned only when the caller reports the area as not fully loaded.
     */
    public enum FoundingCode { APPLIED, UNCHANGED, INVALID, UNKNOWN, CONFLICT, READ_ONLY }
    public record FoundingResult(FoundingCode code, UUID villageId) {}

    /**
     * A snapshot taken from a MutableVillage; later changes to the village do not show in it.
     */
    public record VillageView(
            UUID id,
            UUID founder,
            Origin origin,
            VillageLifeState.VillageKey legacyKey,
            BlockPos arrival,
            String name,
            long revision,
            Set<UUID> delegates
    ) {
        public VillageView {
            arrival = arrival.immutable();
            // Set.copyOf takes an unmodifiable copy, so the live delegate set can change without
            // affecting the view.
            delegates = Set.copyOf(delegates);
        }
    }

    public record Zone(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        /**
         * Bounds are inclusive on all three axes.
         */
        public boolean contains(BlockPos pos) {
            return pos != null
                    && pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
        private boolean valid() {
            // Because bounds are inclusive, a span of 24 allows 25 blocks across and a span of 16
            // allows 17 high; both corners must also be valid positions.
            return validPosition(new BlockPos(minX, minY, minZ)) && validPosition(new BlockPos(maxX, maxY, maxZ))
                    && minX <= maxX && minY <= maxY && minZ <= maxZ
                    && (long) maxX - minX <= 24 && (long) maxY - minY <= 16 && (long) maxZ - minZ <= 24;
        }
        private boolean localTo(BlockPos arrival, int radius) {
            // Every corner must lie within the radius horizontally and within 32 blocks vertically
            // of the arrival; longs avoid overflow at extreme coordinates.
            return Math.abs((long) minX - arrival.getX()) <= radius
                    && Math.abs((long) maxX - arrival.getX()) <= radius
                    && Math.abs((long) minZ - arrival.getZ()) <= radius
                    && Math.abs((long) maxZ - arrival.getZ()) <= radius
                    && Math.abs((long) minY - arrival.getY()) <= 32
                    && Math.abs((long) maxY - arrival.getY()) <= 32;
        }
        /** True when the zones overlap or lie within two blocks of each other on every axis. */
        boolean touches(Zone other) {
            // With a maxX of 10, a zone starting at minX 12 touches on that axis and one starting
            // at 13 does not.
            return minX <= other.maxX + 2L && maxX + 2L >= other.minX
                    && minY <= other.maxY + 2L && maxY + 2L >= other.minY
                    && minZ <= other.maxZ + 2L && maxZ + 2L >= other.minZ;
        }
    }

    /**
     * Mutable counterpart held in the villages map; only the enclosing class changes it, and
     * callers receive VillageView snapshots.
     */
    private static final class MutableVillage {
        final UUID id;
        final UUID founder;
        final Origin origin;
        final VillageLifeState.VillageKey legacyKey;
        /**
         * arrival and name change through moveCouncil and rename, while the identity fields above
         * are fixed at creation.
         */
        BlockPos arrival;
        String name;
        /**
         * Starts at 0 for new villages and is read from the tag on load.
         */
        long revision;
        final Set<UUID> delegates = new HashSet<>();
        final List<Zone> zones = new ArrayList<>();
        /**
         * Keyed by the Zone record, whose equality covers all six bounds, so a payload follows its
         * zone exactly.
         */
        final Map<Zone, CompoundTag> zonePayloads = new HashMap<>();
        final Set<VillageLifeState.VillageKey> aliases = new HashSet<>();
        /**
         * The raw loaded entry, reused as the base when saving; it stays empty for villages
         * created at run time.
         */
        CompoundTag retained = new CompoundTag();
        VillagePopulationHistory population = new VillagePopulationHistory();

        MutableVillage(
                UUID id,
                UUID founder,
                Origin origin,
                VillageLifeState.VillageKey legacyKey,
                BlockPos arrival,
                String name
        ) {
            this.id = id;
            this.founder = founder;
            this.origin = origin;
            this.legacyKey = legacyKey;
            // Stores an immutable position so a caller's mutable position cannot alter the
            // arrival.
            this.arrival = arrival.immutable();
            this.name = name;
        }

        VillageView view() {
            // Each call builds a fresh snapshot carrying the current revision.
            return new VillageView(id, founder, origin, legacyKey, arrival, name, revision, delegates);
        }
    }
}
