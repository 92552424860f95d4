/*
 * Keeps, per village, a short-lived proof that a resident with a job sleeps and works inside the
 * village near its council anchor, and later checks whether that proof still holds. observe checks
 * the evidence against the village and council revisions before storing a proof. valid rechecks
 * the proof's age (at most 100 ticks), the revisions and the anchor's spawn permission.
 * invalidateAt drops proofs whose council lies near a given position.
 */
package de.raldaro.kingdom;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Short-lived proofs that a village council has a working resident nearby. */
public final class KingdomWorksites {
    private final LivingKingdomsState state;
    private record Proof(long villageRevision, UUID anchor, long anchorRevision, long tick,
                         String dimension, BlockPos position, BuildingScanner.Range range) {}
    /**
     * Insertion order lets the oldest proof be evicted first once 64 are held.
     */
    private final LinkedHashMap<UUID, Proof> proofs = new LinkedHashMap<>();

    KingdomWorksites(LivingKingdomsState state) { this.state = state; }

    boolean observe(UUID village, long villageRevision, UUID anchor, long anchorRevision,
                    long now, NativeFoundingObserver.Evidence evidence) {
        // The old proof is dropped first, so a failed observation leaves the village without one.
        proofs.remove(village);
        Optional<KingdomAnchorRegistry.AnchorView> council =
            state.anchors().official(village, BuildingScanner.Role.COUNCIL);
        if (state.readOnly() || now < 0 || evidence == null || !evidence.fullyLoaded()
                || !evidence.hasJob()
                || state.village(village).filter(v -> v.revision() == villageRevision).isEmpty()
                || council.filter(a -> a.id().equals(anchor) && a.revision() == anchorRevision
                    && state.anchors().maySpawn(a.id(), now)).isEmpty())
            return false;
        KingdomAnchorRegistry.AnchorView actual = council.get();
        // A resident qualifies only if it has a job, no other village claims it, its bed and job
        // both resolve to this village, and its job lies within the anchor's range on each axis.
        // The long casts keep the subtractions from overflowing int.
        boolean found = evidence.residents().stream().anyMatch(resident -> resident.job() != null
            && state.founding().residentOwner(resident.id()).filter(owner -> !owner.equals(village))
                .isEmpty()
            && state.resolveAt(actual.dimension(), resident.bed())
                .filter(v -> v.id().equals(village)).isPresent()
            && state.resolveAt(actual.dimension(), resident.job())
                .filter(v -> v.id().equals(village)).isPresent()
            && Math.abs((long) resident.job().getX() - actual.position().getX()) <= actual.range().horizontal
            && Math.abs((long) resident.job().getY() - actual.position().getY()) <= actual.range().vertical
            && Math.abs((long) resident.job().getZ() - actual.position().getZ()) <= actual.range().horizontal);
        if (!found) return false;
        // Proofs dated in the future or older than 100 ticks are pruned before the capacity check.
        proofs.entrySet().removeIf(entry -> now < entry.getValue().tick
            || now - entry.getValue().tick > 100L);
        if (proofs.size() >= 64) proofs.remove(proofs.keySet().iterator().next());
        proofs.put(village, new Proof(villageRevision, anchor, anchorRevision, now,
            actual.dimension(), actual.position(), actual.range()));
        return true;
    }

    public boolean valid(UUID village, long now) {
        Proof proof = proofs.get(village);
        return !state.readOnly() && proof != null && now >= proof.tick
            && now - proof.tick <= 100L
            && state.village(village).filter(v -> v.revision() == proof.villageRevision).isPresent()
            && state.anchors().official(village, BuildingScanner.Role.COUNCIL)
                .filter(a -> a.id().equals(proof.anchor)
                    && a.revision() == proof.anchorRevision
                    && state.anchors().maySpawn(a.id(), now)).isPresent();
    }

    void invalidateAt(String dimension, BlockPos position) {
        if (position == null) return;
        proofs.entrySet().removeIf(entry -> {
            Proof proof = entry.getValue();
            // A position within the council range plus 8 blocks on each axis, in the same
            // dimension, removes the proof.
            return proof.dimension.equals(dimension)
                && Math.abs((long) position.getX() - proof.position.getX()) <= proof.range.horizontal + 8
                && Math.abs((long) position.getZ() - proof.position.getZ()) <= proof.range.horizontal + 8
                && Math.abs((long) position.getY() - proof.position.getY()) <= proof.range.vertical + 8;
        });
    }
}
