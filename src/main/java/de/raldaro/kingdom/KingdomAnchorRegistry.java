/*
 * Keeps the building anchors of villages, where each anchor ties one village and role to a block
 * position, a facing, a range, the station blocks its last valid scan claimed, and an operation
 * timer. The anchors map is the primary store, and the slot, position, station and chunk maps are
 * indexes over it. Every change must release an anchor's old index entries before writing new
 * ones. Mutating calls check writability, authority, revisions and tick freshness in a fixed order
 * and report a Result. Queries hide anchors reserved by quarantined records or whose village is
 * gone. load fills the maps from NBT, and toNbt writes them back together with the quarantined
 * records.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public final class KingdomAnchorRegistry {
    /**
     * Highest schema number that load accepts; toNbt always writes this value, and a negative or
     * higher stored value makes the registry read-only.
     */
    private static final int SCHEMA = 1;
    /**
     * Cap on live plus quarantined records: load goes read-only above it, and bind refuses new ids
     * once anchors.size() plus quarantined.size() reaches it.
     */
    private static final int MAX_RECORDS = 65_536;
    /**
     * Upper limit on station blocks claimed by one anchor, enforced inside localClaims.
     */
    private static final int MAX_STATIONS = 256;

    private final LivingKingdomsState state;
    private final Map<UUID, Anchor> anchors = new HashMap<>();
    /**
     * At most one anchor id per village and role; bind returns ALREADY_ASSIGNED when a different
     * id holds the slot.
     */
    private final Map<Slot, UUID> officials = new HashMap<>();
    /**
     * release removes an entry here only while it still maps to the releasing anchor's id.
     */
    private final Map<Place, UUID> positions = new HashMap<>();
    /**
     * Maps each claimed station block to its anchor, which lets conflict refuse a block another
     * anchor already owns.
     */
    private final Map<Place, UUID> stations = new HashMap<>();
    /**
     * Spatial index from dimension to packed chunk coordinate to the ids of bound anchors in that
     * chunk; near reads it, while index and release maintain it.
     */
    private final Map<String, Map<Long, Set<UUID>>> nearby = new HashMap<>();
    /**
     * The four reserved sets are filled only by quarantine; blocked hides anchors that match them,
     * and bind answers READ_ONLY when asked to bind into them.
     */
    private final Set<UUID> reservedIds = new HashSet<>();
    private final Set<Slot> reservedSlots = new HashSet<>();
    private final Set<Place> reservedPlaces = new HashSet<>();
    private final Set<Place> reservedStations = new HashSet<>();
    /**
     * Raw copies of records that failed to load; toNbt appends them unchanged.
     */
    private final List<CompoundTag> quarantined = new ArrayList<>();
    /**
     * Copy of the whole loaded tag: toNbt builds on it so that unknown root keys survive, and
     * returns it verbatim when readOnly is set.
     */
    private Tag retained = new CompoundTag();
    /**
     * Set by load when the root or the record list is malformed; from then on every mutation
     * refuses and toNbt returns the retained tag.
     */
    private boolean readOnly;

    KingdomAnchorRegistry(LivingKingdomsState state) {
        this.state = state;
    }

    /**
     * Moves an anchor object from a staged registry into this one and writes its slot, position,
     * chunk and station entries. Only a duplicate id is refused; slot, position and station
     * entries are overwritten without conflict checks, so the staged anchor must already be
     * consistent with this registry.
     */
    void adoptNew(KingdomAnchorRegistry staged, UUID id) {
        Anchor anchor = staged.anchors.get(id);
        if (anchor == null || anchors.containsKey(id)) {
            throw new IllegalStateException("Invalid prepared anchor");
        }
        // The same Anchor instance now lives in both registries.
        anchors.put(id, anchor);
        officials.put(anchor.slot, id);
        positions.put(anchor.place, id);
        index(anchor);
        anchor.claims.forEach(key -> stations.put(key, id));
    }

    /**
     * Swaps in a staged anchor for an existing id. With no previous anchor, this behaves exactly
     * like adoptNew.
     */
    void adoptReplacement(KingdomAnchorRegistry staged, UUID id) {
        Anchor anchor = staged.anchors.get(id);
        if (anchor == null) {
            throw new IllegalStateException("Missing prepared anchor");
        }
        // The old anchor must leave anchors first, because adoptNew throws on an id that is still
        // present, and release clears its position, station and chunk entries so none are left
        // behind.
        Anchor previous = anchors.remove(id);
        if (previous != null) {
            release(previous);
        }
        adoptNew(staged, id);
    }

    /**
     * Returns empty whenever a quarantined record reserved the slot, even if an anchor is
     * registered there; otherwise anchor also drops blocked anchors.
     */
    public Optional<AnchorView> official(UUID village, BuildingScanner.Role role) {
        Slot slot = new Slot(village, role);
        return reservedSlots.contains(slot) ? Optional.empty() : anchor(officials.get(slot));
    }

    /**
     * True only when the slot holder exists but is unbound (after detach or removedPhysical), it
     * is not blocked, and neither registry nor its operation is read-only.
     */
    public boolean knownDetached(UUID village, BuildingScanner.Role role) {
        Anchor anchor = anchors.get(officials.get(new Slot(village, role)));
        return !readOnly && !state.readOnly() && anchor != null && !blocked(anchor)
                && !anchor.operation.readOnly() && !anchor.bound;
    }

    public Optional<AnchorView> anchor(UUID id) {
        Anchor anchor = anchors.get(id);
        // Callers get a fresh AnchorView record built by Anchor.view, never the mutable Anchor
        // itself.
        return anchor == null || blocked(anchor) ? Optional.empty() : Optional.of(anchor.view());
    }

    public Optional<AnchorView> at(String dimension, BlockPos pos) {
        // detach and removedPhysical release an anchor's position entry, so after either call the
        // anchor is no longer found here.
        return anchor(positions.get(new Place(dimension, pos)));
    }

    /**
     * A block reserved by a quarantined record reports no owner. Otherwise the owner id is
     * returned even if that anchor is blocked.
     */
    public Optional<UUID> stationOwner(String dimension, BlockPos pos) {
        Place key = new Place(dimension, pos);
        return reservedStations.contains(key) ? Optional.empty()
                : Optional.ofNullable(stations.get(key));
    }

    /**
     * Sorting by id gives callers a stable order that does not depend on HashMap iteration.
     */
    public List<AnchorView> all() {
        return anchors.values().stream().filter(a -> !blocked(a))
                .sorted((a, b) -> a.id.compareTo(b.id)).map(Anchor::view).toList();
    }

    /**
     * Bad arguments yield an empty list rather than an error; the radius is capped at 128 blocks
     * and the result at 128 entries.
     */
    public List<AnchorView> near(String dimension, BlockPos pos, int radius, int limit) {
        if (dimension == null || pos == null || radius < 0 || radius > 128 || limit <= 0) {
            return List.of();
        }
        Set<UUID> candidates = new HashSet<>();
        Map<Long, Set<UUID>> index = nearby.getOrDefault(dimension, Map.of());
        // The arithmetic shift floors to chunk coordinates. For example, x=40 with radius 20 scans
        // chunks 20>>4=1 through 60>>4=3, and x=-5 falls in chunk -1.
        for (int x = (pos.getX() - radius) >> 4; x <= (pos.getX() + radius) >> 4; x++) {
            for (int z = (pos.getZ() - radius) >> 4; z <= (pos.getZ() + radius) >> 4; z++) {
                candidates.addAll(index.getOrDefault(ChunkPos.pack(x, z), Set.of()));
            }
        }
        // The chunk scan covers a square, so candidates are filtered by true squared distance.
        // With radius 20, an anchor at offset (12,0,16) is kept because 144+256=400 is within 400.
        // anchor() also drops blocked candidates.
        return candidates.stream().map(this::anchor).flatMap(Optional::stream)
                .filter(a -> a.position().distSqr(pos) <= (long) radius * radius)
                .sorted(Comparator.comparingDouble(a -> a.position().distSqr(pos)))
                .limit(Math.min(128, limit)).toList();
    }

    /**
     * Spawning needs a bound, unblocked anchor whose last report is neither in the future nor
     * older than 40 ticks, plus the operation's own check. For example, reportTick 100 allows
     * ticks 100 to 140. The >= 0 test excludes the -1 of an anchor that was never reported.
     */
    public boolean maySpawn(UUID id, long tick) {
        Anchor anchor = anchors.get(id);
        return !readOnly && !state.readOnly() && anchor != null && anchor.bound && !blocked(anchor)
                && tick >= anchor.reportTick && anchor.reportTick >= 0L
                && tick - anchor.reportTick <= 40L && anchor.operation.maySpawn(tick);
    }

    /**
     * Unlike maySpawn, report age is ignored here; only binding, blocking and the operation
     * decide.
     */
    public boolean operational(UUID id, long tick) {
        Anchor anchor = anchors.get(id);
        return !readOnly && !state.readOnly() && anchor != null && anchor.bound
                && !blocked(anchor) && anchor.operation.operational(tick);
    }

    /**
     * Needs a stored VALID report, but no 40-tick freshness window on it.
     */
    public boolean mayContinue(UUID id, long tick) {
        Anchor anchor = anchors.get(id);
        return !readOnly && !state.readOnly() && anchor != null && anchor.bound && !blocked(anchor)
                && anchor.report != null && anchor.report.status() == BuildingScanner.Status.VALID
                && anchor.operation.maySpawn(tick);
    }

    /**
     * mayTrade follows exactly the mayContinue rules. report is cleared by detach,
     * removedPhysical, invalidateEvidence and a rejected observe, so it is empty after any of
     * those.
     */
    public boolean mayTrade(UUID id, long tick) { return mayContinue(id, tick); }  public Optional<BuildingScanner.Report> report(UUID id) {
        Anchor anchor = anchors.get(id);
        return anchor == null || blocked(anchor)
                ? Optional.empty() : Optional.ofNullable(anchor.report);
    }

    /**
     * Replays the stored report into the operation timer without a new scan. This happens only
     * when the caller's configuration revision and completion tick match what the anchor recorded,
     * so an outdated cached result cannot advance it. Returns whether the cache was used.
     */
    boolean maintainCached(UUID id, long configurationRevision, long completedTick, long now) {
        Anchor anchor = anchors.get(id);
        if (readOnly || state.readOnly() || anchor == null || !anchor.bound || blocked(anchor)
                || anchor.revision != configurationRevision || anchor.report == null
                || anchor.reportTick != completedTick || now < completedTick) {
            return false;
        }
        // Snapshot taken before observe so that only a real change in invalid ticks or phase marks
        // the state dirty.
        long invalid = anchor.operation.invalidTicks();
        BuildingOperation.Phase phase = anchor.operation.phase();
        anchor.operation.observe(anchor.report.status(), now);
        if (invalid != anchor.operation.invalidTicks() || phase != anchor.operation.phase()) {
            state.setDirty();
        }
        return true;
    }

    /**
     * Drops the report and resets the operation, so mayContinue and mayTrade fail until a new
     * report arrives; binding, indexes and the dirty flag are left alone.
     */
    void invalidateEvidence(UUID id) {
        Anchor anchor = anchors.get(id);
        if (anchor != null) {
            anchor.report = null;
            anchor.operation.invalidate();
        }
    }

    /**
     * Creates or rebinds the anchor for a village role from a fresh VALID scan. Checks return
     * early in a fixed order: writability, authority, village revision, argument bounds, evidence,
     * reservations, slot holder, anchor revision, position, record cap, station range and
     * conflicts. State is mutated only after every check passes.
     */
    public Result bind(UUID actor, UUID villageId, long villageRevision, UUID id, long anchorRevision,
            BlockPos pos, Direction facing, BuildingScanner.Range range,
            BuildingScanner.Report report, long reportTick, long now) {
        if (readOnly || state.readOnly() || state.founding().readOnly()) {
            return Result.READ_ONLY;
        }
        LivingKingdomsState.VillageView village = state.village(villageId).orElse(null);
        if (village == null || !state.canManageVillage(actor, villageId)) {
            return Result.UNAUTHORIZED;
        }
        if (village.revision() != villageRevision || villageRevision < 0L) {
            return Result.STALE;
        }
        // Anchors must stay within 128 blocks horizontally and 32 vertically of the village
        // arrival point; with arrival x=1000, x from 872 to 1128 is accepted. The long casts keep
        // the subtraction from overflowing int.
        if (id == null || !valid(pos) || facing == null || !facing.getAxis().isHorizontal()
                || range == null || Math.abs(pos.getX() - (long) village.arrival().getX()) > 128L
                || Math.abs(pos.getZ() - (long) village.arrival().getZ()) > 128L
                || Math.abs(pos.getY() - (long) village.arrival().getY()) > 32L) {
            return Result.INVALID;
        }
        if (report == null || report.status() != BuildingScanner.Status.VALID) {
            return Result.NO_EVIDENCE;
        }
        // Same 40-tick window as maySpawn: a report from tick 100 is accepted at now 100 through
        // 140.
        if (now < reportTick || reportTick < 0L || now - reportTick > 40L) {
            return Result.NO_EVIDENCE;
        }
        Slot slot = new Slot(villageId, report.role());
        // The dimension is taken from the village, so an anchor always sits in its village's
        // dimension.
        Place place = new Place(village.legacyKey().dimension(), pos);
        if (reservedIds.contains(id) || reservedSlots.contains(slot) || reservedPlaces.contains(place)) {
            return Result.READ_ONLY;
        }
        UUID official = officials.get(slot);
        if (official != null && !official.equals(id)) {
            return Result.ALREADY_ASSIGNED;
        }
        Anchor existing = anchors.get(id);
        // Optimistic concurrency: a new anchor must be requested with -1, an existing one with its
        // current revision.
        if (existing == null ? anchorRevision != -1L : existing.revision != anchorRevision) {
            return Result.STALE;
        }
        if (existing != null && now < existing.reportTick) {
            return Result.STALE;
        }
        // The slot is final, so an existing id cannot switch role; a revision at Long.MAX_VALUE
        // could not be incremented below.
        if (existing != null && (!existing.slot.equals(slot) || existing.revision == Long.MAX_VALUE)) {
            return Result.INVALID;
        }
        UUID occupying = positions.get(place);
        if (occupying != null && !occupying.equals(id)) {
            return Result.POSITION_CONFLICT;
        }
        // Only new ids count against the cap, so rebinding an existing id still works when the
        // limit is reached.
        if (existing == null && anchors.size() + quarantined.size() >= MAX_RECORDS) {
            return Result.INVALID;
        }
        Set<Place> claims = claims(place.dimension, report);
        if (!localClaims(claims, pos, range)) {
            return Result.INVALID;
        }
        // conflict ignores blocks this id already owns, so rebinding over the same stations
        // passes.
        if (conflict(id, claims) || foundingConflict(villageId, claims)) {
            return Result.STATION_CONFLICT;
        }
        // Computed before mutation. An unchanged rebind still refreshes the report and reportTick
        // and marks the state dirty, but keeps the revision.
        boolean unchanged = existing != null && existing.bound && existing.place.equals(place)
                && existing.facing == facing && existing.range == range && existing.claims.equals(claims);
        Anchor anchor = existing == null ? new Anchor(id, slot, place, facing, range) : existing;
        // Old index entries must go before the new ones are written. For a new anchor this is a
        // no-op, because it holds no claims and appears in no index yet.
        release(anchor);
        anchor.place = place;
        anchor.facing = facing;
        anchor.range = range;
        anchor.claims = claims;
        anchor.bound = true;
        anchor.reportTick = reportTick;
        // New anchors keep revision 0; existing ones advance only on a real change, which makes
        // stale callers' expected revision fail.
        if (existing != null && !unchanged) {
            anchor.revision++;
        }
        anchor.report = report;
        anchor.operation.observe(report.status(), now);
        anchors.put(id, anchor);
        officials.put(slot, id);
        positions.put(place, id);
        index(anchor);
        claims.forEach(key -> stations.put(key, id));
        state.setDirty();
        return unchanged ? Result.UNCHANGED : Result.APPLIED;
    }

    /**
     * Applies a later scan to a bound anchor. A VALID report whose stations leave the range, hit
     * another anchor's stations, or touch founding beds or foreign jobs is downgraded: the
     * operation sees INVALID, the report is cleared, old claims stay, and STATION_CONFLICT is
     * returned. Other VALID reports replace the claims; non-VALID reports keep the old claims but
     * still update the report and operation.
     */
    public Result observe(UUID id, long expectedRevision, BuildingScanner.Report report, long tick) {
        if (readOnly || state.readOnly()) {
            return Result.READ_ONLY;
        }
        Anchor anchor = anchors.get(id);
        if (anchor == null || blocked(anchor)) {
            return Result.INVALID;
        }
        if (anchor.revision != expectedRevision) {
            return Result.STALE;
        }
        if (tick < anchor.reportTick) {
            return Result.STALE;
        }
        if (!anchor.bound) {
            return Result.NO_EVIDENCE;
        }
        if (report == null || report.role() != anchor.slot.role || tick < 0L) {
            return Result.NO_EVIDENCE;
        }
        // reportTick advances before the conflict check, so even a rejected report moves the
        // freshness point and blocks older ticks.
        anchor.reportTick = tick;
        Set<Place> claims = claims(anchor.place.dimension, report);
        if (report.status() == BuildingScanner.Status.VALID
                && (!localClaims(claims, anchor.place.pos, anchor.range)
                || conflict(id, claims) || foundingConflict(anchor.slot.village, claims))) {
            anchor.operation.observe(BuildingScanner.Status.INVALID, tick);
            anchor.report = null;
            state.setDirty();
            return Result.STATION_CONFLICT;
        }
        if (report.status() == BuildingScanner.Status.VALID) {
            // Full re-index: release the old entries, then rewrite position, stations and chunk
            // for the new claim set.
            release(anchor);
            anchor.claims = claims;
            positions.put(anchor.place, id);
            claims.forEach(key -> stations.put(key, id));
            index(anchor);
        }
        anchor.report = report;
        anchor.operation.observe(report.status(), tick);
        state.setDirty();
        return Result.APPLIED;
    }

    /**
     * Unbinds at the actor's request, clearing claims and index entries. The record stays in
     * anchors and officials, so the slot remains held by this id and can be rebound with bind at
     * the new revision.
     */
    public Result detach(UUID actor, UUID id, long expectedRevision) {
        if (readOnly || state.readOnly()) {
            return Result.READ_ONLY;
        }
        Anchor anchor = anchors.get(id);
        if (anchor == null || blocked(anchor)) {
            return Result.INVALID;
        }
        if (!state.canManageVillage(actor, anchor.slot.village)) {
            return Result.UNAUTHORIZED;
        }
        // A revision already at Long.MAX_VALUE reports STALE, because the increment below would
        // overflow.
        if (anchor.revision != expectedRevision || anchor.revision == Long.MAX_VALUE) {
            return Result.STALE;
        }
        anchor.operation.invalidate();
        anchor.report = null;
        anchor.bound = false;
        release(anchor);
        anchor.claims = Set.of();
        anchor.revision++;
        state.setDirty();
        return Result.APPLIED;
    }

    /**
     * An anchor is hidden from queries and refused by mutations while a quarantined record
     * reserves its id, slot or place, or while its village no longer exists.
     */
    private boolean blocked(Anchor anchor) {
        return reservedIds.contains(anchor.id) || reservedSlots.contains(anchor.slot)
                || reservedPlaces.contains(anchor.place) || state.village(anchor.slot.village).isEmpty();
    }


    /**
     * The two-argument removes drop only entries still pointing at this id. Chunk sets and
     * dimension maps that become empty are pruned. anchors and officials are left untouched.
     */
    private void release(Anchor anchor) {
        positions.remove(anchor.place, anchor.id);
        anchor.claims.forEach(key -> stations.remove(key, anchor.id));
        Map<Long, Set<UUID>> dimension = nearby.get(anchor.place.dimension);
        long chunk = ChunkPos.pack(anchor.place.pos.getX() >> 4, anchor.place.pos.getZ() >> 4);
        if (dimension != null) {
            Set<UUID> ids = dimension.get(chunk);
            if (ids != null) {
                ids.remove(anchor.id);
                if (ids.isEmpty()) {
                    dimension.remove(chunk);
                }
            }
            if (dimension.isEmpty()) {
                nearby.remove(anchor.place.dimension);
            }
        }
    }

    /**
     * Unbound anchors stay out of the chunk index, so near never considers them.
     */
    private void index(Anchor anchor) {
        if (!anchor.bound) {
            return;
        }
        nearby.computeIfAbsent(anchor.place.dimension, ignored -> new HashMap<>())
                .computeIfAbsent(ChunkPos.pack(anchor.place.pos.getX() >> 4, anchor.place.pos.getZ() >> 4),
                        ignored -> new HashSet<>())
                .add(anchor.id);
    }

    /**
     * Unbinds when the block itself is gone, like detach but with no authority or revision check;
     * the revision bump stops at Long.MAX_VALUE. Unknown, unbound or blocked anchors are left as
     * they are.
     */
    void removedPhysical(UUID id) {
        Anchor anchor = anchors.get(id);
        if (readOnly || state.readOnly() || anchor == null || !anchor.bound || blocked(anchor)) {
            return;
        }
        release(anchor);
        anchor.claims = Set.of();
        anchor.bound = false;
        invalidateEvidence(id);
        if (anchor.revision < Long.MAX_VALUE) {
            anchor.revision++;
        }
        state.setDirty();
    }

    /**
     * True when any claimed block is reserved by quarantine or owned by a different anchor.
     */
    private boolean conflict(UUID id, Set<Place> claims) {
        return claims.stream().anyMatch(key -> reservedStations.contains(key)
                || stations.containsKey(key) && !id.equals(stations.get(key)));
    }

    /**
     * Each role claims only certain feature kinds, and other positions in the report are ignored;
     * a MARKET report listing BED positions claims none of them.
     */
    private static Set<Place> claims(String dimension, BuildingScanner.Report report) {
        Set<Place> claims = new HashSet<>();
        Set<BuildingScanner.Feature> used = switch (report.role()) {
            case COUNCIL -> Set.of(BuildingScanner.Feature.TABLE, BuildingScanner.Feature.SEAT,
                    BuildingScanner.Feature.BOOKS);
            case INN -> Set.of(BuildingScanner.Feature.TABLE, BuildingScanner.Feature.SEAT,
                    BuildingScanner.Feature.BARREL, BuildingScanner.Feature.KITCHEN,
                    BuildingScanner.Feature.BED);
            case MARKET -> Set.of(BuildingScanner.Feature.CONTAINER, BuildingScanner.Feature.COUNTER);
            case STOREHOUSE -> Set.of(BuildingScanner.Feature.CONTAINER, BuildingScanner.Feature.WORKSTATION);
        };
        report.stations().forEach((feature, positions) -> {
            if (used.contains(feature)) {
                positions.forEach(pos -> claims.add(new Place(dimension, pos)));
            }
        });
        // The set is immutable, and bind's unchanged check compares it by equality.
        return Set.copyOf(claims);
    }

    /**
     * While the founding registry is read-only, every claim set counts as conflicting, even an
     * empty one. Any bed owner conflicts, and a job owner conflicts only when it belongs to
     * another village.
     */
    private boolean foundingConflict(UUID village, Set<Place> claims) {
        return state.founding().readOnly() || claims.stream().anyMatch(key ->
                state.founding().bedOwner(key.dimension, key.pos).isPresent()
                        || state.founding().jobOwner(key.dimension, key.pos)
                        .filter(owner -> !owner.equals(village)).isPresent());
    }

    /**
     * An empty claim set passes. With range.horizontal 8 and the anchor at x=100, stations from
     * x=92 to 108 are allowed.
     */
    private static boolean localClaims(Set<Place> claims, BlockPos anchor, BuildingScanner.Range range) {
        return claims.size() <= MAX_STATIONS && claims.stream().allMatch(key ->
                valid(key.pos) && Math.abs(key.pos.getX() - (long) anchor.getX()) <= range.horizontal
                        && Math.abs(key.pos.getZ() - (long) anchor.getZ()) <= range.horizontal
                        && Math.abs(key.pos.getY() - (long) anchor.getY()) <= range.vertical);
    }

    /**
     * The long casts keep Math.abs from leaving Integer.MIN_VALUE negative, so readPos's default
     * for a missing coordinate (2147483648 after the cast) fails the 30,000,000 bound.
     */
    private static boolean valid(BlockPos pos) {
        return pos != null && Math.abs((long) pos.getX()) <= 30_000_000L
                && Math.abs((long) pos.getZ()) <= 30_000_000L
                && Math.abs((long) pos.getY()) <= 4096L;
    }

    /**
     * Problems with the whole tag (not a compound, schema out of range, records not a list, too
     * many records, a non-compound record) set readOnly and stop loading; records added before
     * that stop stay in the maps. Problems within a record throw inside the try and quarantine
     * only that record. Duplicate checks compare against what the maps already hold.
     */
    void load(Tag raw) {
        if (raw == null) {
            return;
        }
        // The copy is taken before validation so that toNbt can return the input exactly when
        // read-only.
        retained = raw.copy();
        if (!(raw instanceof CompoundTag root) || root.getIntOr("schema", 0) > SCHEMA
                || root.getIntOr("schema", 0) < 0 || root.contains("records")
                && !(root.get("records") instanceof ListTag)) {
            readOnly = true;
            return;
        }
        ListTag records = root.getListOrEmpty("records");
        if (records.size() > MAX_RECORDS) {
            readOnly = true;
            return;
        }
        for (Tag record : records) {
            if (!(record instanceof CompoundTag tag)) {
                readOnly = true;
                return;
            }
            try {
                // Malformed id, village, role, facing or range text makes UUID.fromString or
                // valueOf throw IllegalArgumentException, and an unknown village makes orElseThrow
                // throw NoSuchElementException; the catch quarantines the record in both cases.
                UUID id = UUID.fromString(tag.getStringOr("id", ""));
                Slot slot = new Slot(UUID.fromString(tag.getStringOr("village", "")),
                        BuildingScanner.Role.valueOf(tag.getStringOr("role", "")));
                LivingKingdomsState.VillageView village = state.village(slot.village).orElseThrow();
                Place place = new Place(village.legacyKey().dimension(), readPos(tag));
                Direction facing = Direction.valueOf(tag.getStringOr("facing", ""));
                BuildingScanner.Range range = BuildingScanner.Range.valueOf(tag.getStringOr("range", ""));
                long revision = tag.getLongOr("revision", -1L);
                // Among records with the same id or slot, or bound records on the same position,
                // the first one loaded wins and later ones are quarantined.
                if (!valid(place.pos) || !facing.getAxis().isHorizontal() || revision < 0L
                        || anchors.containsKey(id) || officials.containsKey(slot)
                        || tag.getBooleanOr("bound", true)
                        && positions.containsKey(place)) {
                    throw new IllegalArgumentException("Conflict");
                }
                Anchor anchor = new Anchor(id, slot, place, facing, range);
                // Keeping the record copy lets toNbt write back keys this class does not read.
                anchor.retained = tag.copy();
                anchor.revision = revision;
                anchor.bound = tag.getBooleanOr("bound", true);
                // Since && binds tighter than ||, a missing operation is accepted and read as an
                // empty compound, but stations must be present as a list.
                if (tag.contains("operation") && !(tag.get("operation") instanceof CompoundTag)
                        || !(tag.get("stations") instanceof ListTag)) {
                    throw new IllegalArgumentException("Invalid fields");
                }
                anchor.operation = BuildingOperation.fromNbt(tag.getCompoundOrEmpty("operation"));
                if (anchor.operation.readOnly()) {
                    throw new IllegalArgumentException("Unknown operation");
                }
                Set<Place> claims = new HashSet<>();
                for (Tag station : tag.getListOrEmpty("stations")) {
                    if (!(station instanceof CompoundTag stationTag)) {
                        throw new IllegalArgumentException("Invalid station");
                    }
                    Place key = new Place(place.dimension, readPos(stationTag));
                    claims.add(key);
                    // Each station tag copy is kept so that its extra keys survive the next save.
                    anchor.stationPayloads.put(key, stationTag.copy());
                }
                // Same range, collision and founding checks as bind, plus the rule that an unbound
                // record may claim no stations.
                if (!localClaims(claims, place.pos, range) || conflict(id, claims)
                        || foundingConflict(slot.village, claims)
                        || !anchor.bound && !claims.isEmpty()) {
                    throw new IllegalArgumentException("Station conflict");
                }
                anchor.claims = Set.copyOf(claims);
                anchors.put(id, anchor);
                officials.put(slot, id);
                if (anchor.bound) {
                    positions.put(place, id);
                }
                index(anchor);
                claims.forEach(key -> stations.put(key, id));
            } catch (IllegalArgumentException | NoSuchElementException quarantineRecord) {
                quarantine(tag);
            }
        }
    }

    // Keeps an unreadable record and reserves its id, slot and positions so nothing else can take them.
    private void quarantine(CompoundTag tag) {
        // The raw copy is kept even if nothing below parses, so the record is still written by
        // toNbt.
        quarantined.add(tag.copy());
        try {
            reservedIds.add(UUID.fromString(tag.getStringOr("id", "")));
        } catch (IllegalArgumentException ignored) {
        }
        try {
            // Each try stops at its first unparseable field: a record with a valid id but a bad
            // role reserves only the id.
            UUID villageId = UUID.fromString(tag.getStringOr("village", ""));
            reservedSlots.add(new Slot(villageId,
                    BuildingScanner.Role.valueOf(tag.getStringOr("role", ""))));
            // Place and station reservations need the village, because the dimension comes from
            // it.
            String dimension = state.village(villageId).orElseThrow().legacyKey().dimension();
            if (valid(readPos(tag))) {
                reservedPlaces.add(new Place(dimension, readPos(tag)));
            }
            for (Tag station : tag.getListOrEmpty("stations")) {
                if (station instanceof CompoundTag stationTag && valid(readPos(stationTag))) {
                    reservedStations.add(new Place(dimension, readPos(stationTag)));
                }
            }
        } catch (IllegalArgumentException | NoSuchElementException ignored) {
        }
    }

    /**
     * Records are rebuilt from each anchor's retained tag with the known keys overwritten, sorted
     * by id, with stations sorted by packed position, so equal state produces equal output.
     * Quarantined records follow the live ones unchanged.
     */
    Tag toNbt() {
        if (readOnly) {
            return retained.copy();
        }
        // Starting from the retained root keeps other root keys; only schema and records are
        // rewritten.
        CompoundTag root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        root.putInt("schema", SCHEMA);
        ListTag records = new ListTag();
        anchors.values().stream().sorted((a, b) -> a.id.compareTo(b.id)).forEach(anchor -> {
            CompoundTag tag = anchor.retained.copy();
            tag.putString("id", anchor.id.toString());
            tag.putString("village", anchor.slot.village.toString());
            tag.putString("role", anchor.slot.role.name());
            writePos(tag, anchor.place.pos);
            tag.putString("facing", anchor.facing.name());
            tag.putString("range", anchor.range.name());
            tag.putLong("revision", anchor.revision);
            tag.putBoolean("bound", anchor.bound);
            tag.put("operation", anchor.operation.toNbt());
            ListTag claims = new ListTag();
            anchor.claims.stream().sorted((a, b) -> Long.compare(a.pos.asLong(), b.pos.asLong()))
                    .forEach(key -> {
                        // Stations claimed through bind or observe have no stored payload and
                        // start as empty compounds; loaded stations keep their extra keys.
                        CompoundTag point = anchor.stationPayloads
                                .getOrDefault(key, new CompoundTag()).copy();
                        writePos(point, key.pos);
                        claims.add(point);
                    });
            tag.put("stations", claims);
            records.add(tag);
        });
        quarantined.forEach(tag -> records.add(tag.copy()));
        root.put("records", records);
        return root;
    }

    /**
     * Missing coordinates default to Integer.MIN_VALUE, which valid rejects.
     */
    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.getIntOr("x", Integer.MIN_VALUE), tag.getIntOr("y", Integer.MIN_VALUE),
                tag.getIntOr("z", Integer.MIN_VALUE));
    }

    private static void writePos(CompoundTag tag, BlockPos pos) {
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
    }

    /**
     * Outcomes of the mutating calls; only APPLIED and UNCHANGED mean success, and UNCHANGED comes
     * only from bind.
     */
    public enum Result {
        APPLIED, UNCHANGED, UNAUTHORIZED, STALE, INVALID, READ_ONLY, NO_EVIDENCE,
        ALREADY_ASSIGNED, POSITION_CONFLICT, STATION_CONFLICT
    }

    /**
     * Snapshot built by Anchor.view; earned and phase reflect the operation at the time of the
     * call.
     */
    public record AnchorView(UUID id, UUID villageId, BuildingScanner.Role role,
                             String dimension, BlockPos position, Direction facing,
                             BuildingScanner.Range range, long revision,
                             boolean earned, BuildingOperation.Phase phase) {
    }

    /**
     * Record equality makes the village and role pair a map key for the one official anchor per
     * slot.
     */
    private record Slot(UUID village, BuildingScanner.Role role) {
    }

    private record Place(String dimension, BlockPos pos) {
        /**
         * Taking an immutable position keeps a mutable BlockPos passed in from later changing a
         * map key's hash.
         */
        private Place {
            if (pos != null) {
                pos = pos.immutable();
            }
        }
    }

    /**
     * id and slot are fixed for life; everything else is changed through bind, observe, detach,
     * removedPhysical and load.
     */
    private static final class Anchor {
        final UUID id;
        final Slot slot;
        Place place;
        Direction facing;
        BuildingScanner.Range range;
        long revision;
        /**
         * -1 means no report has been accepted yet; maySpawn requires at least 0.
         */
        long reportTick = -1L;
        /**
         * Defaults to true, matching load's default when a record lacks the bound key.
         */
        boolean bound = true;
        Set<Place> claims = Set.of();
        /**
         * Filled only by load; toNbt writes these payloads back under each claimed station.
         */
        final Map<Place, CompoundTag> stationPayloads = new HashMap<>();
        BuildingOperation operation = new BuildingOperation();
        BuildingScanner.Report report;
        CompoundTag retained = new CompoundTag();

        Anchor(UUID id, Slot slot, Place place, Direction facing, BuildingScanner.Range range) {
            this.id = id;
            this.slot = slot;
            this.place = place;
            this.facing = facing;
            this.range = range;
        }

        /**
         * Reads the operation's earned flag and phase at call time, so the view does not follow
         * later changes.
         */
        AnchorView view() {
            return new AnchorView(id, slot.village, slot.role, place.dimension, place.pos,
                    facing, range, revision, operation.earned(), operation.phase());
        }
    }
}
