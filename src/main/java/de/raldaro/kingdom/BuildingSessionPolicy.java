/*
 * Holds the rules for one owner's building session opened at a position: who may act, for how
 * long, which village is chosen from the offered set, and which official anchor snapshot applies.
 * Each change to the selection or the anchor raises a revision counter. Callers pass back the
 * revision they last saw, and validate reports STALE when it no longer matches. close ends the
 * session: validate then always returns INVALID, and select, clearSelection and matchesAnchor stop
 * taking effect.
 */
package de.raldaro.kingdom;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class BuildingSessionPolicy {
    public enum Access { ALLOWED, INVALID, EXPIRED, STALE }

    /**
     * Sentinel meaning no village selected or no official anchor; offer refuses it as a candidate.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    private final UUID id = UUID.randomUUID();
    private final UUID owner;
    private final String dimension;
    private final BlockPos position;
    private final long opened;
    private Map<UUID, Long> offered = Map.of();
    private UUID selected = NONE;
    private UUID official = NONE;
    /**
     * -1 marks no anchor snapshot; offerAnchor only allows it together with NONE.
     */
    private long anchorRevision = -1;
    private long villageRevision = -1;
    private long revision;
    private boolean closed;

    public BuildingSessionPolicy(UUID owner, String dimension, BlockPos position, long tick) {
        if (owner == null || dimension == null || position == null || tick < 0L) {
            throw new IllegalArgumentException("Invalid building session");
        }
        this.owner = owner;
        this.dimension = dimension;
        this.position = position.immutable();
        opened = tick;
    }

    /** Only the owner near the session position may act; an outdated revision is reported as stale. */
    public Access validate(UUID actor, String dimension, BlockPos position, long tick,
                           long expectedRevision) {
        if (closed || !owner.equals(actor) || !this.dimension.equals(dimension) || position == null
                || this.position.distSqr(position) > 64.0D || tick < opened) return Access.INVALID;
        // Checked after INVALID, so a foreign actor is never told the session expired.
        if (tick - opened > 1_200L) return Access.EXPIRED;
        return expectedRevision == revision ? Access.ALLOWED : Access.STALE;
    }

    /** Only villages offered here can be selected afterwards. */
    public void offer(Map<UUID, Long> candidates) {
        // Candidates map village ids to their revisions; at most 8 are allowed, each revision must
        // be non-negative, and NONE may not be a key.
        if (candidates == null || candidates.size() > 8 || candidates.containsKey(NONE)
                || candidates.values().stream().anyMatch(value -> value == null || value < 0L)) {
            throw new IllegalArgumentException("Invalid village choices");
        }
        offered = Map.copyOf(candidates);
        // A selection that is no longer offered is dropped, which counts as a change.
        if (!selected.equals(NONE) && !offered.containsKey(selected)) {
            selected = NONE;
            villageRevision = -1L;
            changed();
        }
    }

    public boolean select(UUID village) {
        Long expected = offered.get(village);
        if (closed || expected == null) return false;
        // Picking the same village at the same revision leaves the revision unchanged, so a
        // repeated click does not make other callers stale.
        if (!selected.equals(village) || villageRevision != expected) {
            selected = village;
            villageRevision = expected;
            changed();
        }
        return true;
    }

    public void clearSelection() {
        if (!closed && !selected.equals(NONE)) {
            selected = NONE;
            villageRevision = -1L;
            changed();
        }
    }

    public void offerAnchor(UUID anchor, long expectedRevision) {
        // NONE must come with -1, and a real anchor with a revision of 0 or more. For example
        // (NONE, 3) and (id, -1) both throw.
        if (anchor == null || expectedRevision < -1L
                || anchor.equals(NONE) != (expectedRevision == -1L)) {
            throw new IllegalArgumentException("Invalid official anchor snapshot");
        }
        if (!official.equals(anchor) || anchorRevision != expectedRevision) {
            official = anchor;
            anchorRevision = expectedRevision;
            changed();
        }
    }

    public boolean matchesAnchor(UUID anchor, long expectedRevision) {
        return !closed && official.equals(anchor) && anchorRevision == expectedRevision;
    }

    public void changed() {
        // Closes the session rather than let the revision counter wrap around.
        if (revision == Long.MAX_VALUE) close();
        else revision++;
    }

    public void close() {
        closed = true;
    }

    public UUID id() { return id; }
    public UUID owner() { return owner; }
    public String dimension() { return dimension; }
    public BlockPos position() { return position; }
    public UUID selected() { return selected; }
    public long villageRevision() { return villageRevision; }
    public long revision() { return revision; }
}
