/*
 * Keeps a capped set of building watches, each a box around a position in a named dimension, and
 * indexes every watch under each chunk its horizontal extent touches. A caller registers a watch,
 * reads its revision, scans, and hands the result back through publish with that revision. Block
 * changes, unloads and resumes bump the revision and drop the snapshot, so publish refuses a scan
 * that began before the change. Readers get the snapshot only while it matches the current
 * revision and is young enough for the age they ask for. One shared sequence numbers all
 * revisions, so while it lasts a replaced or invalidated watch never gets a number that was
 * already used.
 */
package de.raldaro.kingdom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

/** Bounded exact territorial watches with chunk-indexed invalidation. */
public final class BuildingWatchIndex {
    /**
     * New watch ids are refused once this many are held; replacing an existing id is still allowed
     * at the limit.
     */
    private static final int CAPACITY = 256;
    private final Map<UUID, Watch> watches = new HashMap<>();
    /**
     * Maps dimension name to packed chunk key to the ids of watches whose box reaches that chunk;
     * forget prunes empty sets and empty dimensions.
     */
    private final Map<String, Map<Long, Set<UUID>>> chunks = new HashMap<>();
    /**
     * Last revision handed out; it starts at 0, so the first watch gets revision 1.
     */
    private long sequence;

    /** Registers or replaces a watch; false is backpressure rather than a state change. */
    public boolean watch(UUID watchId, Spec spec) {
        // Once the sequence reaches Long.MAX_VALUE no new revision can be issued, so registration
        // is refused rather than reusing a number.
        if (watchId == null || spec == null || sequence == Long.MAX_VALUE) return false;
        Watch old = watches.get(watchId);
        // Records compare by value, so an identical spec keeps the current revision and snapshot
        // instead of invalidating them.
        if (old != null && old.spec.equals(spec)) return true;
        if (old == null && watches.size() >= CAPACITY) return false;
        // The old index entries are removed first because a changed spec may cover different
        // chunks or another dimension.
        forget(watchId);
        Watch created = new Watch(spec, ++sequence);
        watches.put(watchId, created);
        // Indexes the id under every chunk the box touches, creating the dimension map and the
        // chunk set on first use.
        chunkKeys(spec, key -> chunks.computeIfAbsent(spec.dimension, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> new HashSet<>()).add(watchId));
        return true;
    }

    public Optional<Spec> spec(UUID watchId) {
        Watch watch = watches.get(watchId);
        return watch == null ? Optional.empty() : Optional.of(watch.spec);
    }

    public long revision(UUID watchId) {
        Watch watch = watches.get(watchId);
        return watch == null ? -1 : watch.revision;
    }

    /** Publishes only evidence captured for the exact current revision and a newer tick. */
    public boolean publish(UUID watchId, long revision, BuildingScanner.Report report, long tick) {
        Watch watch = watches.get(watchId);
        // Rejects stale work: the revision must be the current one, the report role must match the
        // spec, a snapshot may not be replaced by one from an older tick, and while unloaded only
        // an UNKNOWN status is accepted. Equal ticks pass, so a second report for the same tick
        // overwrites the first.
        if (watch == null || sequence == Long.MAX_VALUE || watch.revision != revision
                || report == null || tick < 0 || report.role() != watch.spec.role
                || (watch.snapshot != null && tick < watch.snapshot.tick)
                || (watch.unloaded && report.status() != BuildingScanner.Status.UNKNOWN)) return false;
        watch.snapshot = new Snapshot(report, tick, revision);
        return true;
    }

    /**
     * Looser read that allows a snapshot up to 1600 ticks old.
     */
    public Optional<Snapshot> display(UUID watchId, long tick) {
        return cached(watchId, tick, 1600L);
    }

    /**
     * Strict read that allows at most 40 ticks: a snapshot taken at tick 100 is returned through
     * tick 140 and is empty from tick 141.
     */
    public Optional<Snapshot> fresh(UUID watchId, long tick) {
        return cached(watchId, tick, 40L);
    }

    public Optional<Snapshot> cached(UUID watchId, long tick, long maxAge) {
        Watch watch = watches.get(watchId);
        // Age is the tick minus the snapshot tick, and maxAge itself still counts as fresh; an
        // unloaded watch, a negative maxAge or a tick earlier than the snapshot reads as empty.
        return (watch == null || watch.unloaded || watch.snapshot == null || maxAge < 0 || tick < watch.snapshot.tick
                || tick - watch.snapshot.tick > maxAge
                || watch.revision != watch.snapshot.revision) ? Optional.empty() : Optional.of(watch.snapshot);
    }

    /** Marks only watches in this exact chunk whose volume contains the block. */
    public Set<UUID> dirty(String dimension, BlockPos block) {
        if (dimension == null || block == null) return Set.of();
        // An arithmetic shift floors negative coordinates, so block x = -1 falls in chunk -1,
        // which matches the keys chunkKeys produced.
        Set<UUID> near = chunks.getOrDefault(dimension, Map.of()).getOrDefault(ChunkPos.pack(block.getX() >> 4,
                block.getZ() >> 4), Set.of());
        Set<UUID> affected = new HashSet<>();
        for (UUID id : near) {
            Watch watch = watches.get(id);
            // The chunk index is coarse, so this box test leaves untouched the watches in this
            // chunk whose volume misses the block.
            if (watch != null && watch.spec.contains(block)) {
                invalidate(watch);
                affected.add(id);
            }
        }
        // Returns an immutable copy of the ids that were invalidated.
        return Set.copyOf(affected);
    }

    /**
     * Invalidates only on the loaded-to-unloaded transition, so repeated calls leave the revision
     * alone. While the flag is set, cached reads are empty and publish accepts only UNKNOWN
     * reports.
     */
    public void unloaded(UUID watchId) {
        Watch watch = watches.get(watchId);
        if (watch != null && !watch.unloaded) {
            invalidate(watch);
            watch.unloaded = true;
        }
    }

    /**
     * Invalidates on return, so any snapshot or scan taken before or during the unload is
     * discarded.
     */
    public void resumed(UUID watchId) {
        Watch watch = watches.get(watchId);
        if (watch != null && watch.unloaded) {
            invalidate(watch);
            watch.unloaded = false;
        }
    }

    /**
     * Drops the watch and its index entries; unknown ids are ignored.
     */
    public void forget(UUID watchId) {
        Watch watch = watches.remove(watchId);
        if (watch == null) return;
        Map<Long, Set<UUID>> dimension = chunks.get(watch.spec.dimension);
        if (dimension == null) return;
        chunkKeys(watch.spec, key -> {
            Set<UUID> entries = dimension.get(key);
            if (entries != null) {
                entries.remove(watchId);
                if (entries.isEmpty()) dimension.remove(key);
            }
        });
        // Removes the dimension map once its last chunk is gone.
        if (dimension.isEmpty()) chunks.remove(watch.spec.dimension);
    }

    public int size() {
        return watches.size();
    }

    /**
     * Clearing the snapshot and bumping the revision together make cached reads empty and make
     * publish refuse reports that carry the old revision. When the sequence is exhausted, only the
     * snapshot is cleared.
     */
    private void invalidate(Watch watch) {
        watch.snapshot = null;
        if (sequence < Long.MAX_VALUE) watch.revision = ++sequence;
    }

    /**
     * Walks the square of chunk columns under the horizontal range. For x = 10 and horizontal 20
     * the x span is -10 to 30, which gives chunks -1 to 1; with the same z span that makes nine
     * keys.
     */
    private static void chunkKeys(Spec spec, LongConsumer consumer) {
        for (int cx = (spec.position.getX() - spec.range.horizontal) >> 4; cx <= (spec.position.getX() + spec.range.horizontal) >> 4; cx++) {
            for (int cz = (spec.position.getZ() - spec.range.horizontal) >> 4; cz <= (spec.position.getZ() + spec.range.horizontal) >> 4; cz++) {
                consumer.accept(ChunkPos.pack(cx, cz));
            }
        }
    }

    public record Spec(String dimension, BlockPos position, Direction facing, BuildingScanner.Role role,
                       BuildingScanner.Range range, long configurationRevision) {
        public Spec {
            // A spec needs a lowercase namespace:path dimension, x and z within 30,000,000 and y
            // within 4,096 in absolute value, a horizontal facing, a role, a range and a
            // non-negative configuration revision; anything else throws. Casting to long before
            // Math.abs stops Integer.MIN_VALUE from staying negative.
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || position == null || Math.abs((long) position.getX()) > 30_000_000
                    || Math.abs((long) position.getZ()) > 30_000_000 || Math.abs((long) position.getY()) > 4_096
                    || facing == null || !facing.getAxis().isHorizontal() || role == null || range == null
                    || configurationRevision < 0) throw new IllegalArgumentException("Invalid building watch");
            // Stores an immutable position, so later edits to a mutable BlockPos passed in cannot
            // move the watch or change its equality in watch.
            position = position.immutable();
        }

        /**
         * Inclusive box test in long arithmetic, so differences near the coordinate limits cannot
         * overflow; y is checked against the vertical range.
         */
        boolean contains(BlockPos block) {
            return Math.abs((long) block.getX() - position.getX()) <= range.horizontal
                    && Math.abs((long) block.getZ() - position.getZ()) <= range.horizontal
                    && Math.abs((long) block.getY() - position.getY()) <= range.vertical;
        }
    }

    public record Snapshot(BuildingScanner.Report report, long tick, long revision) {}

    /**
     * Mutable per-id state: invalidate and publish change revision and snapshot, while the spec
     * stays fixed for the watch's life.
     */
    private static final class Watch {
        final Spec spec;
        long revision;
        boolean unloaded;
        Snapshot snapshot;

        Watch(Spec spec, long revision) {
            this.spec = spec;
            this.revision = revision;
        }
    }
}
