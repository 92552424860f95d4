/*
 * Keeps, per market anchor, up to five numbered places, each a walkable standing block with a
 * counter one step away and a container within two, and reads and writes them as NBT. Callers ask
 * candidates for ranked proposals, then assign or remove a slot; both go through access, which
 * checks read-only state, management rights, the official market anchor and three revisions, so a
 * caller must send back the market revision it last read. Each applied change bumps that anchor's
 * revision and marks the shared state dirty. Load checks the whole payload and, if any entry is
 * malformed, keeps the raw payload and turns the store read-only, so toNbt writes it back as it
 * was.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/**
 * Storage for the market places assigned to official market anchors. Each place has a fixed slot,
 * the anchor revision it was assigned under, a walkable standing position, a counter next to that
 * position and a container within two blocks of it.
 */
public final class KingdomMarketPlaces {
    private final LivingKingdomsState state;
    private final Map<UUID, Market> markets = new HashMap<>();
    /**
     * Copy of the last loaded payload; when the store is not opaque it seeds the saved tag, so
     * keys this class does not write survive a save.
     */
    private Tag retained = new CompoundTag();
    /**
     * Set when load rejects the payload; from then on readOnly is true and toNbt returns retained.
     * Nothing in this class sets it back.
     */
    private boolean opaque;

    KingdomMarketPlaces(LivingKingdomsState state) {
        this.state = state;
    }

    public enum Result { APPLIED, UNCHANGED, DENIED, STALE, NO_EVIDENCE, CONFLICT, INVALID, READ_ONLY }

    /**
     * Positions are turned immutable so that a mutable BlockPos passed in cannot later change a
     * stored place.
     */
    public record Place(int slot, long anchorRevision, BlockPos position, BlockPos counter, BlockPos container) {
        public Place {
            position = position.immutable();
            counter = counter.immutable();
            container = container.immutable();
        }
    }

    public boolean readOnly() { return opaque || state.readOnly(); }
    /**
     * An anchor with no stored market reports revision 0, which is the expected value its first
     * assign must send.
     */
    public long revision(UUID anchor) { Market market = markets.get(anchor); return market == null ? 0L : market.revision; }
    public List<Place> assigned(UUID anchor) {
        Market market = markets.get(anchor);
        // Values come from a TreeMap, so the list is in slot order.
        return readOnly() || market == null ? List.of() : List.copyOf(market.places.values());
    }
    /**
     * Keeps only places whose stored anchor revision equals the anchor's current revision and that
     * still pass evidenced against the latest report; after the anchor moves to a new revision,
     * every old place drops out until it is reassigned.
     */
    public List<Place> usable(UUID anchor, long now) {
        KingdomAnchorRegistry.AnchorView anchorView = state.anchors().anchor(anchor).orElse(null);
        if (readOnly() || anchorView == null || anchorView.role() != BuildingScanner.Role.MARKET || !state.anchors().mayContinue(anchor, now)) return List.of();
        BuildingScanner.Report report = state.anchors().report(anchor).orElse(null);
        return assigned(anchor).stream().filter(place -> place.anchorRevision == anchorView.revision() && evidenced(anchor, place, report)).toList();
    }

    /**
     * Proposes places without storing them: walkable blocks are tried nearest to the anchor first,
     * with ties broken by packed position so the order is stable, and each counter and container
     * pair around a block is kept if evidenced. The list stops at 32 places.
     */
    public List<Place> candidates(UUID anchor, long now) {
        KingdomAnchorRegistry.AnchorView view = state.anchors().anchor(anchor).orElse(null);
        if (readOnly() || view == null || view.role() != BuildingScanner.Role.MARKET || !state.anchors().maySpawn(anchor, now)) return List.of();
        BuildingScanner.Report report = state.anchors().report(anchor).orElse(null);
        if (report == null) return List.of();
        Set<BlockPos> counters = report.stations().getOrDefault(BuildingScanner.Feature.STALL, Set.of());
        Set<BlockPos> containers = report.stations().getOrDefault(BuildingScanner.Feature.CONTAINER, Set.of());
        ArrayList<Place> result = new ArrayList<>();
        List<BlockPos> order = report.walkable().stream().sorted(Comparator.<BlockPos>comparingDouble(position -> position.distSqr(view.position())).thenComparingLong(BlockPos::asLong)).toList();
        for (BlockPos position : order) {
            ArrayList<BlockPos> localCounters = new ArrayList<>();
            ArrayList<BlockPos> localContainers = new ArrayList<>();
            // Scans a 5x5x3 box but keeps only offsets with |x|+|z| at most 2, and counters must
            // be within 1; for example offset (1,0,1) has distance 2, so it may hold a container
            // but not a counter.
            for (int y = -1; y <= 1; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                int distance = Math.abs(x) + Math.abs(z);
                if (distance > 2) continue;
                BlockPos candidate = position.offset(x, y, z);
                if (distance <= 1 && counters.contains(candidate)) localCounters.add(candidate);
                if (containers.contains(candidate)) localContainers.add(candidate);
            }
            for (BlockPos counter : localCounters) for (BlockPos container : localContainers) {
                Place place = new Place(0, view.revision(), position, counter, container);
                if (evidenced(anchor, place, report)) { result.add(place); if (result.size() == 32) return List.copyOf(result); }
            }
        }
        return List.copyOf(result);
    }

    /** Replaces one slot last-wins with the exact observed values after stale-revision and evidence checks. */
    public Result assign(UUID actor, UUID sessionKingdom, long sessionRevision, UUID anchor, long anchorRevision, long expectedRevision, int slot, BlockPos position, BlockPos counter, BlockPos container, long now) {
        // Access runs first, so a read-only store, a denied actor or a stale revision is reported
        // before the slot or coordinates are examined.
        Result access = access(actor, sessionKingdom, sessionRevision, anchor, anchorRevision, expectedRevision);
        if (access != null) return access;
        // Slots run from 0 to 4, the same five places that load accepts per market.
        if (slot < 0 || slot >= 5 || !valid(position) || !valid(counter) || !valid(container)) return Result.INVALID;
        Place candidate = new Place(slot, anchorRevision, position, counter, container);
        Place previous = assigned(anchor).stream().filter(place -> place.slot() == slot).findFirst().orElse(null);
        BuildingScanner.Report report = state.anchors().report(anchor).orElse(null);
        // When the slot already holds exactly these three positions, the check that the report
        // lists the counter as a STALL is skipped; any other assignment needs a current report
        // naming the counter under STALL.
        boolean unchangedRepairWithVanishedCounter = previous != null
                && previous.position().equals(position) && previous.counter().equals(counter) && previous.container().equals(container);
        if (!unchangedRepairWithVanishedCounter
                && (report == null || !report.stations().getOrDefault(BuildingScanner.Feature.STALL, Set.of()).contains(counter))) return Result.NO_EVIDENCE;
        // Spawning must still be allowed and evidenced must pass against the anchor's current
        // report, even for an unchanged repair.
        if (!state.anchors().maySpawn(anchor, now) || !evidenced(anchor, candidate, state.anchors().report(anchor).orElse(null))) return Result.NO_EVIDENCE;
        KingdomAnchorRegistry.AnchorView view = state.anchors().anchor(anchor).orElseThrow();
        // The search covers the places of every market whose anchor is in the same dimension: a
        // candidate may not share any block with another place, except the place in the very slot
        // it replaces.
        for (Map.Entry<UUID, Market> entry : markets.entrySet()) {
            KingdomAnchorRegistry.AnchorView other = state.anchors().anchor(entry.getKey()).orElse(null);
            if (other == null || !other.dimension().equals(view.dimension())) continue;
            for (Place old : entry.getValue().places.values()) if ((!(entry.getKey().equals(anchor) && old.slot == slot)) && overlap(old, candidate)) return Result.CONFLICT;
        }
        Market market = markets.computeIfAbsent(anchor, ignored -> new Market());
        // Rewriting a slot with an equal place returns UNCHANGED and leaves the revision alone.
        if (candidate.equals(market.places.get(slot))) return Result.UNCHANGED;
        // Bumping the revision makes any other session that still holds the old expected value
        // fail as STALE.
        market.places.put(slot, candidate); market.revision++; state.setDirty(); return Result.APPLIED;
    }

    public Result remove(UUID actor, UUID sessionKingdom, long sessionRevision, UUID anchor, long anchorRevision, long expectedRevision, int slot) {
        Result access = access(actor, sessionKingdom, sessionRevision, anchor, anchorRevision, expectedRevision);
        if (access != null) return access;
        if (slot < 0 || slot >= 5) return Result.INVALID;
        Market market = markets.get(anchor);
        // Removing an empty slot is UNCHANGED and does not bump the revision.
        if (market == null || !market.places.containsKey(slot)) return Result.UNCHANGED;
        market.places.remove(slot); market.revision++; state.setDirty(); return Result.APPLIED;
    }

    /**
     * Returns null when the request may proceed, otherwise the first failure in the order
     * read-only, denied, wrong anchor, stale, capacity.
     */
    private Result access(UUID actor, UUID kingdom, long sessionRevision, UUID anchor, long anchorRevision, long expected) {
        if (readOnly()) return Result.READ_ONLY;
        LivingKingdomsState.VillageView village = state.village(kingdom).orElse(null);
        KingdomAnchorRegistry.AnchorView official = state.anchors().official(kingdom, BuildingScanner.Role.MARKET).orElse(null);
        if (village == null || !state.canManageVillage(actor, kingdom)) return Result.DENIED;
        if (official == null || !official.id().equals(anchor)) return Result.INVALID;
        // The expected value must equal revision(anchor) exactly, and rejecting Long.MAX_VALUE
        // keeps the later revision++ from overflowing. For example, a client holding 3 after
        // another assign moved the market to 4 gets STALE.
        if (village.revision() != sessionRevision || official.revision() != anchorRevision || expected != revision(anchor) || expected < 0L || expected == Long.MAX_VALUE) return Result.STALE;
        // New anchors are refused once 16384 markets exist, the same cap load puts on the saved
        // list.
        if (!markets.containsKey(anchor) && markets.size() >= 16384) return Result.INVALID;
        return null;
    }

    /**
     * A place counts only if the report is VALID for a market, the standing block is walkable, the
     * three blocks are distinct and in range, the report lists the counter under COUNTER and the
     * container under CONTAINER, and the registry gives both stations to this anchor in its
     * dimension.
     */
    private boolean evidenced(UUID anchor, Place place, BuildingScanner.Report report) {
        KingdomAnchorRegistry.AnchorView anchorView = state.anchors().anchor(anchor).orElse(null);
        if (anchorView == null || report == null || report.status() != BuildingScanner.Status.VALID || report.role() != BuildingScanner.Role.MARKET
                || !report.walkable().contains(place.position) || place.counter.equals(place.container)
                || place.position.equals(place.counter) || place.position.equals(place.container)
                || !near(place.position, place.counter) || !nearContainer(place.position, place.container)) return false;
        if (!report.stations().getOrDefault(BuildingScanner.Feature.COUNTER, Set.of()).contains(place.counter)) return false;
        if (!report.stations().getOrDefault(BuildingScanner.Feature.CONTAINER, Set.of()).contains(place.container)) return false;
        return state.anchors().stationOwner(anchorView.dimension(), place.counter).filter(anchor::equals).isPresent()
                && state.anchors().stationOwner(anchorView.dimension(), place.container).filter(anchor::equals).isPresent();
    }

    /**
     * Differences are taken as longs so they cannot overflow int; for example (0,64,0) and
     * (1,65,0) differ by 1 in height and 1 horizontally, so they are near.
     */
    private static boolean near(BlockPos a, BlockPos b) {
        return Math.abs((long) a.getY() - b.getY()) <= 1
                && Math.abs((long) a.getX() - b.getX()) + Math.abs((long) a.getZ() - b.getZ()) <= 1;
    }

    private static boolean nearContainer(BlockPos a, BlockPos b) {
        return Math.abs((long) a.getY() - b.getY()) <= 1
                && Math.abs((long) a.getX() - b.getX()) + Math.abs((long) a.getZ() - b.getZ()) <= 2;
    }
    /**
     * True when the two places share any block, whatever role it plays in each.
     */
    private static boolean overlap(Place a, Place b) {
        Set<BlockPos> components = Set.of(a.position, a.counter, a.container);
        return components.contains(b.position) || components.contains(b.counter) || components.contains(b.container);
    }
    /**
     * Rejects null and any coordinate beyond 30,000,000 horizontally or 4096 vertically.
     */
    private static boolean valid(BlockPos pos) { return pos != null && Math.abs((long) pos.getX()) <= 30_000_000L && Math.abs((long) pos.getZ()) <= 30_000_000L && Math.abs((long) pos.getY()) <= 4096L; }

    void load(Tag payload) {
        // The payload is copied before parsing, so a rejected payload can be written back exactly.
        if (payload == null) return; retained = payload.copy();
        // Only schema 1 with a markets list of at most 16384 entries is parsed; anything else
        // marks the store opaque without touching markets.
        if (!(payload instanceof CompoundTag tag) || !(tag.get("schema") instanceof IntTag) || tag.getIntOr("schema", 0) != 1
                || !(tag.get("markets") instanceof ListTag list) || list.size() > 16384) { opaque = true; return; }
        // Any malformed market or place throws, and the catch below clears everything parsed so
        // far, so loading keeps all markets or none.
        try { for (Tag value : list) {
            if (!(value instanceof CompoundTag saved) || !(saved.get("revision") instanceof LongTag) || !(saved.get("places") instanceof ListTag placeTags) || placeTags.size() > 5) throw new IllegalArgumentException();
            // Market and place tags are copied so that keys this class does not read survive the
            // next save.
            UUID anchor = UUID.fromString(saved.getStringOr("anchor", "")); Market market = new Market(); market.retained = saved.copy(); market.revision = saved.getLongOr("revision", -1L);
            // Rejects a negative revision, the NONE anchor, a duplicate anchor and any anchor the
            // registry does not know as a market, so anchors must already be in the registry when
            // this runs or the store turns opaque.
            if (market.revision < 0L || anchor.equals(BuildingSessionPolicy.NONE) || state.anchors().anchor(anchor).filter(view -> view.role() == BuildingScanner.Role.MARKET).isEmpty() || markets.containsKey(anchor)) throw new IllegalArgumentException();
            for (Tag rawPlace : placeTags) {
                if (!(rawPlace instanceof CompoundTag placeTag) || !(placeTag.get("slot") instanceof IntTag) || !(placeTag.get("anchorRevision") instanceof LongTag)) throw new IllegalArgumentException();
                Place place = new Place(placeTag.getIntOr("slot", -1), placeTag.getLongOr("anchorRevision", -1L), pos(placeTag, "position"), pos(placeTag, "counter"), pos(placeTag, "container"));
                // Each place is checked again for slot range, distinct blocks, distances and
                // overlap with earlier places of the same market; putIfAbsent both stores the
                // place and catches a repeated slot.
                if (place.slot < 0 || place.slot >= 5 || place.anchorRevision < 0L || place.position.equals(place.counter) || place.position.equals(place.container) || place.counter.equals(place.container) || !near(place.position, place.counter) || !nearContainer(place.position, place.container) || market.places.values().stream().anyMatch(old -> overlap(old, place)) || market.places.putIfAbsent(place.slot, place) != null) throw new IllegalArgumentException();
                market.payloads.put(place.slot, placeTag.copy());
            }
            // After all markets are read, every block of every place is checked across markets,
            // keyed by dimension and coordinates, so two anchors sharing a block also reject the
            // whole payload.
            markets.put(anchor, market);
        } HashSet<String> occupied = new HashSet<>(); for (Map.Entry<UUID, Market> entry : markets.entrySet()) { String dimension = state.anchors().anchor(entry.getKey()).orElseThrow().dimension(); for (Place place : entry.getValue().places.values()) for (BlockPos part : List.of(place.position, place.counter, place.container)) if (!occupied.add(dimension + "/" + part.getX() + "/" + part.getY() + "/" + part.getZ())) throw new IllegalArgumentException(); }
        } catch (RuntimeException malformed) { markets.clear(); opaque = true; }
    }
    /**
     * A missing or non-int coordinate, or a position that fails valid, throws and so rejects the
     * whole load.
     */
    private static BlockPos pos(CompoundTag parent, String key) { CompoundTag value = parent.getCompoundOrEmpty(key); if (!(value.get("x") instanceof IntTag) || !(value.get("y") instanceof IntTag) || !(value.get("z") instanceof IntTag)) throw new IllegalArgumentException(); BlockPos result = new BlockPos(value.getIntOr("x", 0), value.getIntOr("y", 0), value.getIntOr("z", 0)); if (!valid(result)) throw new IllegalArgumentException(); return result; }
    /**
     * Starts from the existing sub-tag, so extra keys already in it are kept.
     */
    private static void putPos(CompoundTag parent, String key, BlockPos pos) { CompoundTag value = parent.getCompoundOrEmpty(key).copy(); value.putInt("x", pos.getX()); value.putInt("y", pos.getY()); value.putInt("z", pos.getZ()); parent.put(key, value); }

    /**
     * An opaque store writes back the retained payload untouched. Otherwise markets are written
     * sorted by anchor UUID, with places in slot order, on top of copies of their retained tags,
     * so the output does not depend on map order.
     */
    Tag toNbt() {
        if (opaque) return retained.copy();
        CompoundTag tag = retained instanceof CompoundTag old ? old.copy() : new CompoundTag(); tag.putInt("schema", 1); ListTag list = new ListTag();
        markets.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> { Market market = entry.getValue(); CompoundTag saved = market.retained.copy(); saved.putString("anchor", entry.getKey().toString()); saved.putLong("revision", market.revision); ListTag places = new ListTag();
            market.places.forEach((slot, place) -> { CompoundTag placeTag = market.payloads.getOrDefault(slot, new CompoundTag()).copy(); placeTag.putInt("slot", slot); placeTag.putLong("anchorRevision", place.anchorRevision); putPos(placeTag, "position", place.position); putPos(placeTag, "counter", place.counter); putPos(placeTag, "container", place.container); places.add(placeTag); }); saved.put("places", places); list.add(saved); });
        tag.put("markets", list); return tag;
    }
    /**
     * Revision counts the changes to this anchor's places; retained and payloads hold the loaded
     * tags that are reused when saving.
     */
    private static final class Market { long revision; CompoundTag retained = new CompoundTag(); final TreeMap<Integer, Place> places = new TreeMap<>(); final Map<Integer, CompoundTag> payloads = new HashMap<>(); }
}
