/*
 * Lists the villages a building at a desk can be assigned to. If the anchor at the desk has the
 * requested role and its village is found, only that village is returned. Otherwise the
 * native-context village comes first, provided it was generated and lies in the same dimension.
 * Nearby villages follow if one of their zones contains the desk or touches the box a scan of the
 * given range would cover. The list keeps insertion order, has no duplicates and holds at most 8
 * entries, which matches the limit that BuildingSessionPolicy.offer accepts.
 */
package de.raldaro.kingdom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

final class BuildingVillageChoices {
    private BuildingVillageChoices() {
    }

    static List<LivingKingdomsState.VillageView> offer(LivingKingdomsState state, String dimension,
                                                       BlockPos desk, UUID nativeContext) {
        // Default form for a council desk with the basic scan range.
        return offer(state, dimension, desk, nativeContext,
                BuildingScanner.Role.COUNCIL, BuildingScanner.Range.BASIC);
    }

    static List<LivingKingdomsState.VillageView> offer(LivingKingdomsState state, String dimension,
                                                       BlockPos desk, UUID nativeContext,
                                                       BuildingScanner.Role role,
                                                       BuildingScanner.Range range) {
        LinkedHashMap<UUID, LivingKingdomsState.VillageView> choices = new LinkedHashMap<>();
        // A missing dimension or desk gives an empty list.
        if (dimension == null || desk == null) return List.of();
        Optional<LivingKingdomsState.VillageView> bound = state.anchors()
                .at(dimension, desk).filter(a -> a.role() == role)
                .flatMap(a -> state.village(a.villageId()));
        // When the bound anchor's village cannot be found, the Optional is empty and the normal
        // search below runs.
        if (bound.isPresent()) return List.of(bound.get());
        // A generated village from the native context in the same dimension is offered first.
        state.village(nativeContext)
                .filter(v -> v.origin() == LivingKingdomsState.Origin.GENERATED
                        && v.legacyKey().dimension().equals(dimension))
                .ifPresent(v -> choices.put(v.id(), v));
        // The same box BuildingScanner reads around an anchor with this range.
        LivingKingdomsState.Zone area = new LivingKingdomsState.Zone(desk.getX() - range.horizontal,
                desk.getX() + range.horizontal, desk.getY() - range.vertical,
                desk.getY() + range.vertical, desk.getZ() - range.horizontal,
                desk.getZ() + range.horizontal);
        for (LivingKingdomsState.VillageView village : state.nearVillages(dimension, desk, 128, 128)) {
            // Checked before adding, so the native village counts toward the limit of 8.
            if (choices.size() == 8) break;
            if (state.zones(village.id()).stream().anyMatch(z -> z.contains(desk) || z.touches(area)))
                choices.putIfAbsent(village.id(), village);
        }
        return List.copyOf(choices.values());
    }
}
