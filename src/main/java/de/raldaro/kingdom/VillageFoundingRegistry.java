/*
 * Stores one founding proof per village: three residents with beds, and optional jobs, near the
 * village's arrival point, at least one of them with a job. claim and release first pass access,
 * which needs a writable registry, an authorised actor and the current revision. index and unindex
 * keep three reverse lookups, resident, bed and job to village, matching the active proofs. load
 * rebuilds proofs from NBT under the same selection and conflict rules, and any invalid entry
 * clears everything and sets read-only. toNbt then returns the raw tag as loaded; otherwise it
 * writes known fields over the retained tags so unknown keys survive.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class VillageFoundingRegistry {
    /**
     * MAX_PROOFS bounds both the number of entries accepted by load and new villages added by
     * claim.
     */
    private static final int SCHEMA = 1, MAX_PROOFS = 16_384;
    private final LivingKingdomsState state;
    private final Map<UUID, Proof> proofs = new HashMap<>();
    /**
     * Reverse lookups hold only active proofs; each value is the owning village id.
     */
    private final Map<UUID, UUID> residents = new HashMap<>();
    private final Map<Place, UUID> beds = new HashMap<>(), jobs = new HashMap<>();
    /**
     * Raw tag from load: echoed verbatim while read-only, and otherwise the base whose unknown
     * keys toNbt keeps.
     */
    private Tag retained = new CompoundTag();
    /**
     * Set only by load on invalid data; readOnly() also reflects the shared state's flag.
     */
    private boolean readOnly;
    VillageFoundingRegistry(LivingKingdomsState state) { this.state = state; }

    /**
     * Takes a proof built in a staged registry as the same object and indexes it; throws if the
     * staged registry lacks it or this one already holds that village.
     */
    void adoptNew(VillageFoundingRegistry staged, UUID id) {
        Proof proof = staged.proofs.get(id);
        if (proof == null || proofs.containsKey(id)) throw new IllegalStateException("Invalid prepared founding proof");
        proofs.put(id, proof); index(proof);
    }

    public Result claim(UUID actor, UUID villageId, long revision, List<Resident> evidence,
            boolean fullyLoaded, boolean validCouncil) {
        Result access = access(actor, villageId, revision); if (access != Result.APPLIED) return access;
        // An active proof always holds three residents, so an active proof must be released before
        // claim can replace it.
        if (residents(villageId).size() == 3) return Result.UNCHANGED;
        if (!fullyLoaded) return Result.UNKNOWN; if (state.people().beds().readOnly()) return Result.UNKNOWN;
        // More than 64 evidence entries is refused outright rather than trimmed.
        if (!validCouncil || evidence == null || evidence.size() > 64) return Result.INSUFFICIENT;
        var village = state.village(villageId).orElseThrow();
        var selected = select(evidence, village.arrival()); if (selected.size() != 3) return Result.INSUFFICIENT;
        if (conflict(villageId, village.legacyKey().dimension(), selected)) return Result.CONFLICT;
        Proof previous = proofs.get(villageId); if (previous != null && previous.active && previous.residents.equals(selected)) return Result.UNCHANGED;
        // The cap only blocks villages without any proof; replacing a released proof still works
        // at the limit.
        if (previous == null && proofs.size() >= MAX_PROOFS) return Result.READ_ONLY;
        if (previous != null) unindex(previous);
        Proof proof = new Proof(villageId, village.legacyKey().dimension(), village.arrival(), selected);
        // A replacement inherits the old retained tag and resident payloads, so saved keys this
        // code does not read carry over.
        if (previous != null) { proof.retained = previous.retained; proof.residentPayloads.putAll(previous.residentPayloads); }
        proofs.put(villageId, proof); index(proof); state.setDirty(); return Result.APPLIED;
    }

    public Result release(UUID actor, UUID villageId, long revision) {
        Result access = access(actor, villageId, revision); if (access != Result.APPLIED) return access;
        Proof proof = proofs.get(villageId);
        if (proof == null || !proof.active) return Result.UNCHANGED;
        // The proof stays stored as inactive, so toNbt still writes it with active false and its
        // retained data.
        unindex(proof); proof.active = false; state.setDirty(); return Result.APPLIED;
    }

    public List<Resident> residents(UUID villageId) {
        // Empty while this registry's own read-only flag is set, or when the proof is missing or
        // released.
        Proof proof = proofs.get(villageId); return readOnly || proof == null || !proof.active ? List.of() : proof.residents;
    }
    public Optional<UUID> residentOwner(UUID resident) { return Optional.ofNullable(residents.get(resident)); }
    public Optional<UUID> bedOwner(String dimension, BlockPos bed) { return Optional.ofNullable(beds.get(new Place(dimension, bed))); }
    public Optional<UUID> jobOwner(String dimension, BlockPos job) { return Optional.ofNullable(jobs.get(new Place(dimension, job))); }
    public boolean readOnly() { return readOnly || state.readOnly(); }
    private Result access(UUID actor, UUID villageId, long revision) {
        if (readOnly()) return Result.READ_ONLY; if (!state.canManageVillage(actor, villageId)) return Result.UNAUTHORIZED;
        // The caller's revision must equal the village's current revision and be non-negative,
        // otherwise STALE, so a decision made on an outdated view is refused.
        return state.village(villageId).orElseThrow().revision() == revision && revision >= 0 ? Result.APPLIED : Result.STALE;
    }

    static List<Resident> select(List<Resident> evidence, BlockPos arrival) {
        Set<UUID> ids = new HashSet<>(); Set<BlockPos> bedPositions = new HashSet<>(); List<Resident> result = new ArrayList<>();
        // Entries need an id, a bed near the arrival point, and either no job or a job near it
        // too.
        evidence.stream().filter(r -> r != null && r.id() != null && local(r.bed(), arrival) && (r.job() == null || local(r.job(), arrival)))
                .sorted(Comparator.comparing((Resident r) -> r.job() == null).thenComparing(Resident::id))
                .forEach(r -> {
                    // Residents are taken greedily; a repeated id or a bed already used is
                    // skipped.
                    if (result.size() < 3 && !ids.contains(r.id()) && !bedPositions.contains(r.bed())) {
                        result.add(r); ids.add(r.id()); bedPositions.add(r.bed());
                    }
                });
        // With A holding a job and B, C, D without, ids ascending, the result is A, B, C; with no
        // job holder at all it is empty.
        return result.size() == 3 && result.stream().anyMatch(r -> r.job() != null)
                ? List.copyOf(result) : List.of();
    }

    /**
     * True if any selected resident, bed or job already belongs to another village, or the bed is
     * claimed elsewhere.
     */
    private boolean conflict(UUID village, String dimension, List<Resident> selected) {
        for (Resident resident : selected) {
            UUID owner = residents.get(resident.id());
            if (owner != null && !owner.equals(village)) return true;
            owner = beds.get(new Place(dimension, resident.bed()));
            if (owner != null && !owner.equals(village)) return true;
            // An anchor station on the bed blocks it even when that anchor belongs to this
            // village.
            if (state.anchors().stationOwner(dimension, resident.bed()).isPresent()) return true;
            if (state.people().beds().owner(dimension, resident.bed()).isPresent()) return true;
            if (resident.job() != null) {
                owner = jobs.get(new Place(dimension, resident.job()));
                if (owner != null && !owner.equals(village)) return true;
                Optional<KingdomAnchorRegistry.AnchorView> anchor = state.anchors().stationOwner(dimension, resident.job())
                        .flatMap(state.anchors()::anchor);
                // A job block that is a station is only allowed when its anchor belongs to this
                // village.
                if (anchor.isPresent() && !anchor.get().villageId().equals(village)) return true;
            }
        }
        return false;
    }

    private void index(Proof proof) {
        // Released proofs are never indexed, so their blocks and residents stay free for others.
        if (!proof.active) return;
        for (Resident resident : proof.residents) {
            residents.put(resident.id(), proof.village);
            beds.put(new Place(proof.dimension, resident.bed()), proof.village);
            if (resident.job() != null) jobs.put(new Place(proof.dimension, resident.job()), proof.village);
        }
    }
    private void unindex(Proof proof) {
        for (Resident resident : proof.residents) {
            // remove(key, value) only drops entries still pointing at this village, leaving any
            // taken over by another.
            residents.remove(resident.id(), proof.village);
            beds.remove(new Place(proof.dimension, resident.bed()), proof.village);
            if (resident.job() != null) jobs.remove(new Place(proof.dimension, resident.job()), proof.village);
        }
    }
    /**
     * Long arithmetic keeps extreme values, such as the Integer.MIN_VALUE readPos defaults, from
     * overflowing; those fail the world bounds here.
     */
    private static boolean local(BlockPos pos, BlockPos arrival) { return pos != null && Math.abs((long) pos.getX()) <= 30_000_000 && Math.abs((long) pos.getZ()) <= 30_000_000 && Math.abs((long) pos.getY()) <= 4_096
            && Math.abs((long) pos.getX() - arrival.getX()) <= 32 && Math.abs((long) pos.getZ() - arrival.getZ()) <= 32 && Math.abs((long) pos.getY() - arrival.getY()) <= 16; }

    void load(Tag raw) {
        // The raw tag is kept before any checks, so even unreadable data is written back
        // unchanged.
        if (raw == null) return; retained = raw.copy();
        // A missing schema reads as 0 and is accepted; a newer schema or a non-list proofs entry
        // makes the registry read-only.
        if (!(raw instanceof CompoundTag root) || root.getIntOr("schema", 0) > SCHEMA || root.getIntOr("schema", 0) < 0
                || root.contains("proofs") && !(root.get("proofs") instanceof ListTag)) { readOnly = true; return; }
        ListTag entries = root.getListOrEmpty("proofs"); if (entries.size() > MAX_PROOFS) { readOnly = true; return; }
        try {
            for (Tag entry : entries) {
                if (!(entry instanceof CompoundTag tag)) throw new IllegalArgumentException("Invalid proof");
                // An empty or malformed id makes UUID.fromString throw IllegalArgumentException,
                // and an unknown village NoSuchElementException; both end in the catch below.
                UUID id = UUID.fromString(tag.getStringOr("village", "")); var village = state.village(id).orElseThrow();
                if (proofs.containsKey(id) || !(tag.get("residents") instanceof ListTag)) throw new IllegalArgumentException("Duplicate proof");
                List<Resident> evidence = new ArrayList<>(); Map<UUID, CompoundTag> payloads = new HashMap<>();
                for (Tag item : tag.getListOrEmpty("residents")) {
                    if (!(item instanceof CompoundTag resident)) throw new IllegalArgumentException("Invalid resident");
                    UUID residentId = UUID.fromString(resident.getStringOr("id", ""));
                    // A job is read only when hasJob is true; job coordinates without it are
                    // ignored.
                    evidence.add(new Resident(residentId, readPos(resident, "bed"),
                            resident.getBooleanOr("hasJob", false) ? readPos(resident, "job") : null));
                    payloads.put(residentId, resident.copy());
                }
                // Saved proofs without an origin fall back to the village's current arrival point.
                BlockPos origin = tag.contains("originX") ? readPos(tag, "origin") : village.arrival();
                if (!validOrigin(origin)) throw new IllegalArgumentException("Invalid certificate origin");
                List<Resident> selected = select(evidence, origin);
                boolean active = tag.getBooleanOr("active", true);
                // Exactly three stored residents must all survive selection; conflicts are checked
                // only for active proofs, against proofs loaded earlier in this same pass.
                if (evidence.size() != 3 || selected.size() != 3 || active && conflict(id, village.legacyKey().dimension(), selected))
                    throw new IllegalArgumentException("Conflicting evidence");
                Proof proof = new Proof(id, village.legacyKey().dimension(), origin, selected); proof.active = active;
                proof.retained = tag.copy(); proof.residentPayloads.putAll(payloads);
                proofs.put(id, proof); index(proof);
            }
        } catch (IllegalArgumentException | NoSuchElementException invalid) {
            // Any invalid entry clears every proof and lookup, so nothing is half-loaded.
            readOnly = true; proofs.clear(); residents.clear(); beds.clear(); jobs.clear();
        }
    }

    Tag toNbt() {
        if (readOnly) return retained.copy();
        // Starts from a copy of the retained root so unknown top-level keys are written back.
        CompoundTag root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        root.putInt("schema", SCHEMA); ListTag entries = new ListTag();
        // Sorting by village id gives the same output order whatever the map's order.
        proofs.values().stream().sorted(Comparator.comparing(p -> p.village)).forEach(proof -> {
            CompoundTag tag = proof.retained.copy(); tag.putString("village", proof.village.toString()); tag.putBoolean("active", proof.active);
            writePos(tag, "origin", proof.origin); ListTag residents = new ListTag();
            for (Resident resident : proof.residents) {
                // Each resident starts from its loaded payload so unknown per-resident keys
                // survive, then the known fields are overwritten.
                CompoundTag item = proof.residentPayloads.getOrDefault(resident.id(), new CompoundTag()).copy();
                item.putString("id", resident.id().toString()); writePos(item, "bed", resident.bed()); item.putBoolean("hasJob", resident.job() != null);
                if (resident.job() != null) writePos(item, "job", resident.job());
                residents.add(item);
            }
            tag.put("residents", residents); entries.add(tag);
        });
        root.put("proofs", entries); return root;
    }
    private static BlockPos readPos(CompoundTag tag, String prefix) { return new BlockPos(tag.getIntOr(prefix + "X", Integer.MIN_VALUE), tag.getIntOr(prefix + "Y", Integer.MIN_VALUE), tag.getIntOr(prefix + "Z", Integer.MIN_VALUE)); }
    private static boolean validOrigin(BlockPos origin) { return Math.abs((long) origin.getX()) <= 30_000_000 && Math.abs((long) origin.getZ()) <= 30_000_000 && Math.abs((long) origin.getY()) <= 4_096; }
    private static void writePos(CompoundTag tag, String prefix, BlockPos pos) { tag.putInt(prefix + "X", pos.getX()); tag.putInt(prefix + "Y", pos.getY()); tag.putInt(prefix + "Z", pos.getZ()); }
    public enum Result { APPLIED, UNCHANGED, UNAUTHORIZED, STALE, UNKNOWN, INSUFFICIENT, CONFLICT, READ_ONLY }
    public record Resident(UUID id, BlockPos bed, BlockPos job) {
        /**
         * Positions are stored as immutable copies, so a mutable position passed in cannot change
         * a saved bed or job later.
         */
        public Resident { bed = bed == null ? null : bed.immutable(); job = job == null ? null : job.immutable(); }
    }
    private record Place(String dimension, BlockPos position) {}
    private static final class Proof {
        final UUID village; final String dimension; final List<Resident> residents; final BlockPos origin;
        boolean active = true; CompoundTag retained = new CompoundTag();
        final Map<UUID, CompoundTag> residentPayloads = new HashMap<>();
        Proof(UUID village, String dimension, BlockPos origin, List<Resident> residents) {
            this.village = village; this.dimension = dimension; this.origin = origin.immutable(); this.residents = residents;
        }
    }
}
