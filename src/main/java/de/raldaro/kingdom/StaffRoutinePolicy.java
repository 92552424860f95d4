/*
 * Chooses patrol stops, shelter spots away from a threat, and a torch time window, all
 * deterministically from the block sets and clocks passed in.
 */
package de.raldaro.kingdom;

import de.raldaro.util.QuestCalendar;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class StaffRoutinePolicy {
    private StaffRoutinePolicy() {}

    static Optional<BlockPos> patrol(Set<BlockPos> floor, BlockPos anchor, long seed, long now) {
        // Stops are the floor blocks within 4 of the anchor on x and z and 2 on y; sorting by
        // packed position fixes their order whatever the set's order.
        List<BlockPos> stops = floor.stream().filter(pos -> Math.abs(pos.getX() - anchor.getX()) <= 4
                && Math.abs(pos.getZ() - anchor.getZ()) <= 4 && Math.abs(pos.getY() - anchor.getY()) <= 2)
                .sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
        if (stops.isEmpty()) return Optional.empty();
        // The stop changes every 160 ticks: five stops, seed 7 and now 400 give floorMod(7 + 2, 5)
        // = 4.
        return Optional.of(stops.get(Math.floorMod(seed + Math.floorDiv(now, 160), stops.size())));
    }

    static Optional<BlockPos> shelter(Set<BlockPos> covered, Set<BlockPos> other,
            BlockPos person, BlockPos threat) {
        Optional<BlockPos> preferred = away(covered, person, threat);
        return preferred.isPresent() ? preferred : away(other, person, threat);
    }

    private static Optional<BlockPos> away(Set<BlockPos> floor, BlockPos person, BlockPos threat) {
        // Keeps blocks within 24 of the person that are farther from the threat than the person by
        // more than 4 squared, then takes the farthest, ties by packed position.
        return floor.stream().filter(pos -> pos.distSqr(person) <= 24 * 24
                && pos.distSqr(threat) > person.distSqr(threat) + 4).max(Comparator
                        .<BlockPos>comparingDouble(pos -> pos.distSqr(threat)).thenComparingLong(BlockPos::asLong));
    }

    static boolean torch(KingdomPersonRegistry.Role role, long clock) {
        // floorMod keeps negative clocks inside one day, so the window 13000 to 22999 repeats
        // daily.
        long time = Math.floorMod(clock, QuestCalendar.DAY_TICKS);
        return role == KingdomPersonRegistry.Role.STOREKEEPER && time >= 13000 && time < 23000;
    }
}
