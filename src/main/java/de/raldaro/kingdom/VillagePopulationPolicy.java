/*
 * Decides whether a resident counts toward a target village: the founding residency index wins
 * when it names an owner, and only residents absent from it fall back to the village found at
 * their position. A null state includes everything, while read-only state or missing inputs give
 * UNKNOWN.
 */
package de.raldaro.kingdom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Resolves observations through the founding residency index before the positional fallback. */
public final class VillagePopulationPolicy {
    private VillagePopulationPolicy() {}

    public enum Membership { INCLUDED, OTHER_VILLAGE, UNKNOWN }

    public static Membership classify(LivingKingdomsState state, UUID target, String dimension, UUID resident, BlockPos position) {
        if (state == null) return Membership.INCLUDED;
        if (state.readOnly() || state.founding().readOnly() || resident == null || position == null || dimension == null) return Membership.UNKNOWN;
        Optional<UUID> indexed = state.founding().residentOwner(resident);
        if (indexed.isPresent()) {
            Optional<LivingKingdomsState.VillageView> owner = state.village(indexed.get());
            if (owner.isEmpty()) return Membership.UNKNOWN;
            // An indexed owner whose stored dimension differs from the observed one counts as
            // another village, even when it is the target.
            return indexed.get().equals(target) && owner.get().legacyKey().dimension().equals(dimension) ? Membership.INCLUDED : Membership.OTHER_VILLAGE;
        }
        if (state.isAmbiguousAt(dimension, position)) return Membership.UNKNOWN;
        Optional<LivingKingdomsState.VillageView> physical = state.resolveAt(dimension, position);
        // A position inside no village is included.
        return physical.isPresent() && !physical.get().id().equals(target) ? Membership.OTHER_VILLAGE : Membership.INCLUDED;
    }
}
