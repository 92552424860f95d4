/*
 * Keeps track of bed leases, each of which reserves a two-block bed at an inn for one person.
 * Every lease is indexed three ways: by lease id, by owner, and by each of its two block positions
 * within a dimension. claim checks the person's ticket, the inn, the inn's scanned bed stations
 * and both blocks before storing a lease. Release takes two steps: release only flags a lease and
 * queues it, and completeRelease removes it from every index. If load finds any invalid record,
 * the registry becomes read-only, so queries return empty or UNKNOWN, changes are refused, and the
 * raw payload is saved back unchanged.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class KingdomBedRegistry {
    /**
     * Caps both the live lease count in claim and the record count accepted by load.
     */
    private static final int MAX_LEASES = 16_384;
    private final LivingKingdomsState state;
    private final KingdomPersonRegistry people;
    private final Map<UUID, Lease> leases = new HashMap<>();
    /**
     * Maps a person to their lease id, so a person holds at most one lease.
     */
    private final Map<UUID, UUID> owners = new HashMap<>();
    /**
     * Both the foot and the head block map to the lease id, so either half of a bed counts as
     * taken.
     */
    private final Map<Place, UUID> places = new HashMap<>();
    /**
     * Insertion order is what lets releasing() rotate through queued ids.
     */
    private final LinkedHashSet<UUID> releasingIds = new LinkedHashSet<>();
    /**
     * Copy of the last loaded payload, used as the base for saving so unknown keys survive.
     */
    private Tag retained = new CompoundTag();
    private boolean readOnly;

    KingdomBedRegistry(LivingKingdomsState state, KingdomPersonRegistry people) { this.state = state; this.people = people; }

    /**
     * The registry is also read-only when the person registry is, because every lease refers to a
     * person.
     */
    public boolean readOnly() { return readOnly || people.readOnly(); }
    public Optional<LeaseView> lease(UUID owner) { Lease lease = leases.get(owners.get(owner)); return !readOnly() && lease != null ? Optional.of(lease.view()) : Optional.empty(); }
    public Optional<UUID> owner(String dimension, BlockPos pos) {
        Lease lease = leases.get(places.get(new Place(dimension, pos)));
        return !readOnly() && lease != null ? Optional.of(lease.owner) : Optional.empty();
    }
    public List<LeaseView> releasing(int limit) {
        if (readOnly() || limit <= 0) return List.of();
        List<LeaseView> result = new ArrayList<>();
        // Rotate each visited id to the back so repeated calls cycle through all releasing leases.
        for (int checked = Math.min(Math.min(32, limit), releasingIds.size()); checked-- > 0;) {
            UUID id = releasingIds.getFirst();
            releasingIds.remove(id);
            releasingIds.add(id);
            Lease lease = leases.get(id);
            if (lease != null) result.add(lease.view());
        }
        return List.copyOf(result);
    }

    /**
     * UNKNOWN is returned while read-only and AVAILABLE when no lease covers the block. A leased
     * block is still AVAILABLE to this inn only if the lease is not releasing, belongs to this
     * inn, and its owner is an innkeeper; otherwise it is RESERVED.
     */
    public Permission permission(UUID inn, String dimension, BlockPos pos) {
        if (readOnly()) return Permission.UNKNOWN;
        Lease lease = leases.get(places.get(new Place(dimension, pos)));
        if (lease == null) return Permission.AVAILABLE;
        var person = people.person(lease.owner);
        return !lease.releasing && lease.inn.equals(inn)
                && person.filter(view -> view.role() == KingdomPersonRegistry.Role.INNKEEPER).isPresent()
                ? Permission.AVAILABLE : Permission.RESERVED;
    }

    /**
     * Returns the new lease, the matching existing one, or empty when any check fails; nothing is
     * stored on failure.
     */
    public Optional<LeaseView> claim(KingdomPersonRegistry.Ticket ticket, UUID inn, BlockPos foot,
            Direction facing, Identifier block, long now) {
        if (readOnly() || ticket == null || inn == null || !validPosition(foot) || facing == null
                || !facing.getAxis().isHorizontal() || block == null
                || !people.available(ticket.person(), ticket.generation(), ticket.body())
                || state.founding().readOnly()) return Optional.empty();
        var person = people.person(ticket.person()).orElseThrow();
        // Storekeepers never get a bed, and the inn must be either the person's home village or
        // the village they are visiting.
        if (person.role() == KingdomPersonRegistry.Role.STOREKEEPER
                || (!inn.equals(person.village()) && !inn.equals(person.visit()))) return Optional.empty();
        Optional<LeaseView> previous = lease(ticket.person());
        // Repeating an identical claim returns the same lease. Any difference, or an existing
        // lease that is releasing, yields empty rather than a second lease.
        if (previous.isPresent()) {
            LeaseView existing = previous.get();
            return !existing.releasing() && existing.body().equals(ticket.body())
                    && existing.generation() == ticket.generation() && existing.inn().equals(inn)
                    && existing.foot().equals(foot) && existing.facing() == facing
                    && existing.block().equals(block) ? previous : Optional.empty();
        }
        // The inn needs an official anchor that may spawn at now, and its scan report must list
        // foot among its BED stations.
        var anchor = state.anchors().official(inn, BuildingScanner.Role.INN);
        if (anchor.isEmpty() || !state.anchors().maySpawn(anchor.get().id(), now)
                || state.anchors().report(anchor.get().id()).filter(report -> report.stations()
                .getOrDefault(BuildingScanner.Feature.BED, Set.of()).contains(foot)).isEmpty())
            return Optional.empty();
        String dimension = anchor.get().dimension();
        // For example, a foot at (10, 64, 5) facing EAST gives a head at (11, 64, 5).
        BlockPos head = foot.relative(facing);
        // A bed is rejected if either half is already held by another lease or has a founding bed
        // owner.
        if (!validPosition(head) || leases.size() >= MAX_LEASES || places.containsKey(new Place(dimension, foot))
                || places.containsKey(new Place(dimension, head))
                || state.founding().bedOwner(dimension, foot).isPresent()
                || state.founding().bedOwner(dimension, head).isPresent()) return Optional.empty();
        Lease lease = new Lease(UUID.randomUUID(), ticket.person(), ticket.body(), ticket.generation(),
                inn, dimension, foot, facing, block);
        leases.put(lease.id, lease);
        owners.put(lease.owner, lease.id);
        index(lease);
        state.setDirty();
        return Optional.of(lease.view());
    }

    public boolean release(UUID leaseId) {
        // Calling this again on a lease that is already releasing still returns true, but it does
        // not re-queue the id or mark the state dirty.
        Lease lease = leases.get(leaseId);
        if (readOnly() || lease == null) return false;
        if (!lease.releasing) {
            lease.releasing = true;
            releasingIds.add(lease.id);
            state.setDirty();
        }
        return true;
    }

    /**
     * Does nothing if the person has no lease or the registry is read-only.
     */
    void releasePerson(UUID owner) { lease(owner).ifPresent(lease -> release(lease.id())); }

    /**
     * Only a lease already flagged by release can be completed.
     */
    public boolean completeRelease(UUID leaseId) {
        Lease lease = leases.get(leaseId);
        if (readOnly() || lease == null || !lease.releasing) return false;
        leases.remove(leaseId);
        owners.remove(lease.owner, leaseId);
        releasingIds.remove(leaseId);
        // The two-argument remove deletes a position only while it still points at this lease.
        places.remove(new Place(lease.dimension, lease.foot), leaseId);
        places.remove(new Place(lease.dimension, lease.foot.relative(lease.facing)), leaseId);
        state.setDirty();
        return true;
    }

    private void index(Lease lease) {
        places.put(new Place(lease.dimension, lease.foot), lease.id);
        places.put(new Place(lease.dimension, lease.foot.relative(lease.facing)), lease.id);
    }

    /**
     * The long casts keep Math.abs from overflowing when a coordinate is Integer.MIN_VALUE.
     */
    private static boolean validPosition(BlockPos pos) {
        return pos != null && Math.abs((long) pos.getX()) <= 30_000_000
                && Math.abs((long) pos.getZ()) <= 30_000_000
                && Math.abs((long) pos.getY()) <= 4_096;
    }

    void load(Tag payload) {
        if (payload == null) return;
        // The copy is taken before validation, so a rejected payload can still be saved back
        // exactly as it was.
        retained = payload.copy();
        // Any IllegalArgumentException raised below, including one from UUID.fromString or
        // Direction.valueOf on a bad string, switches the registry to read-only.
        try {
            if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag)
                    || root.getIntOr("schema", 0) != 1
                    || !(root.get("records") instanceof ListTag records) || records.size() > MAX_LEASES)
                throw new IllegalArgumentException("Invalid bed registry");
            for (Tag row : records) {
                if (!(row instanceof CompoundTag tag)) throw new IllegalArgumentException("Bad bed row");
                UUID id = uuid(tag, "id"), owner = uuid(tag, "owner"), body = uuid(tag, "body"),
                        inn = uuid(tag, "inn");
                // The explicit type checks matter because the getter defaults would otherwise
                // silently turn a wrong type into 0.
                if (!(tag.get("generation") instanceof LongTag) || !(tag.get("x") instanceof IntTag)
                        || !(tag.get("y") instanceof IntTag) || !(tag.get("z") instanceof IntTag))
                    throw new IllegalArgumentException("Bad lease types");
                long generation = tag.getLongOr("generation", 0L);
                Direction facing = Direction.valueOf(tag.getStringOr("facing", ""));
                Identifier block = Identifier.tryParse(tag.getStringOr("block", ""));
                String dimension = tag.getStringOr("dimension", "");
                BlockPos foot = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
                // The inn must be a known village in the same dimension and the owner a known
                // person. Duplicate owners, ids or positions across records reject the whole
                // payload.
                if (generation <= 0 || block == null || !facing.getAxis().isHorizontal() || !validPosition(foot)
                        || !validPosition(foot.relative(facing)) || state.village(inn)
                        .filter(v -> v.legacyKey().dimension().equals(dimension)).isEmpty()
                        || people.person(owner).isEmpty() || owners.containsKey(owner)
                        || leases.containsKey(id) || places.containsKey(new Place(dimension, foot))
                        || places.containsKey(new Place(dimension, foot.relative(facing))))
                    throw new IllegalArgumentException("Invalid bed lease");
                Lease lease = new Lease(id, owner, body, generation, inn, dimension, foot, facing, block);
                // Each row is kept so that keys this class does not write survive the next save.
                lease.retained = tag.copy();
                lease.releasing = tag.getBooleanOr("releasing", false);
                leases.put(id, lease);
                owners.put(owner, id);
                index(lease);
                if (lease.releasing) releasingIds.add(id);
            }
        } catch (IllegalArgumentException bad) { readOnly = true; }
    }

    /**
     * Rejects the NONE id as well as unparsable strings.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        UUID id = UUID.fromString(tag.getStringOr(key, ""));
        if (id.equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException("Zero lease identity");
        return id;
    }

    /**
     * Rows are sorted by lease id so the output does not depend on hash map order. Each row is
     * built on top of its retained tag, with every known field overwritten.
     */
    Tag toNbt() {
        if (readOnly) return retained.copy();
        CompoundTag root = retained instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        root.putInt("schema", 1);
        ListTag records = new ListTag();
        leases.values().stream().sorted(Comparator.comparing(lease -> lease.id)).forEach(lease -> {
            CompoundTag tag = lease.retained.copy();
            tag.putString("id", lease.id.toString());
            tag.putString("owner", lease.owner.toString());
            tag.putString("body", lease.body.toString());
            tag.putLong("generation", lease.generation);
            tag.putString("inn", lease.inn.toString());
            tag.putString("dimension", lease.dimension);
            tag.putInt("x", lease.foot.getX());
            tag.putInt("y", lease.foot.getY());
            tag.putInt("z", lease.foot.getZ());
            tag.putString("facing", lease.facing.name());
            tag.putString("block", lease.block.toString());
            tag.putBoolean("releasing", lease.releasing);
            records.add(tag);
        });
        root.put("records", records);
        return root;
    }

    public enum Permission { AVAILABLE, RESERVED, UNKNOWN }
    /**
     * A snapshot of a lease, including whether it was releasing at the moment the view was made.
     */
    public record LeaseView(UUID id, UUID owner, UUID body, long generation, UUID inn, String dimension,
                            BlockPos foot, Direction facing, Identifier block, boolean releasing) {
        public BlockPos head() { return foot.relative(facing); }
    }
    /**
     * The key for the positions index; the same coordinates in different dimensions are separate
     * places.
     */
    private record Place(String dimension, BlockPos pos) {}
    private static final class Lease {
        final UUID id, owner, body, inn;
        final long generation;
        final String dimension;
        final BlockPos foot;
        final Direction facing;
        final Identifier block;
        /**
         * Apart from retained, this is the only field that changes after construction; release
         * sets it.
         */
        boolean releasing;
        CompoundTag retained = new CompoundTag();
        Lease(UUID id, UUID owner, UUID body, long generation, UUID inn, String dimension,
              BlockPos foot, Direction facing, Identifier block) {
            this.id = id; this.owner = owner; this.body = body; this.generation = generation;
            // immutable() ensures a mutable position passed in cannot later shift the position
            // keys derived from foot.
            this.inn = inn; this.dimension = dimension; this.foot = foot.immutable();
            this.facing = facing; this.block = block;
        }
        LeaseView view() {
            return new LeaseView(id, owner, body, generation, inn, dimension, foot, facing, block,
                    releasing);
        }
    }
}
