/*
 * Static helpers that vet NPC movement: they prune a pathfinder neighbour array to a certified set
 * of positions, decide when a failed work route deserves a warning, check that every chunk within
 * an NPC's reach is loaded, and choose the route node beside a bed that lies closest to the NPC.
 * The methods share no state and read only their arguments; certifiedNeighbors also rewrites the
 * array it is given.
 */
package de.raldaro.kingdom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;

public final class NativeNpcPathPolicy {
	private NativeNpcPathPolicy() {}

	/**
	 * Compacts in place: keeps non-null nodes whose position is in certified, preserving order, and
	 * nulls the freed tail so no stale node survives past the returned count.
	 */
	static int certifiedNeighbors(Node[] neighbors, int length, Set<BlockPos> certified) {
		int kept = 0;
		for (int i = 0; i < length; i++) {
			Node node = neighbors[i];
			if (node != null && certified.contains(node.asBlockPos())) neighbors[kept++] = node;
		}
		// If every node was kept, the range kept..length is empty and nothing is cleared.
		Arrays.fill(neighbors, kept, length, null);
		return kept;
	}

	static boolean workplaceWarning(boolean attemptedWork, boolean safeRoute, KingdomNpcNavigation.Failure failure) {
		// Only a work attempt that had no safe route and then failed with NO_PATH raises the
		// warning; any other failure kind stays silent.
		return attemptedWork && !safeRoute && failure == KingdomNpcNavigation.Failure.NO_PATH;
	}

	public static boolean loaded(
		BlockPos origin,
		int margin,
		float mobility,
		BiPredicate<Integer, Integer> loaded
	) {
		// Bounding margin to 0..8 and mobility to (0, 24] keeps the scanned square of chunks small
		// and finite.
		if (origin == null || loaded == null || margin < 0 || margin > 8
			|| !Float.isFinite(mobility) || mobility <= 0 || mobility > 24) return false;
		// The cast truncates: mobility 3.7 with margin 2 gives radius 5.
		int radius = (int) (mobility + margin);
		// Shifting right by 4 turns block coordinates into chunk coordinates and rounds negatives
		// down, so x = -1 with radius 5 spans blocks -6..4, which are chunks -1..0.
		for (int x = (origin.getX() - radius) >> 4; x <= (origin.getX() + radius) >> 4; x++)
			for (int z = (origin.getZ() - radius) >> 4; z <= (origin.getZ() + radius) >> 4; z++)
				if (!loaded.test(x, z)) return false;
		return true;
	}

	public static Optional<BlockPos> sleepApproach(
		Set<BlockPos> route,
		BlockPos center,
		BlockPos origin
	) {
		// Candidates sit at the bed's height with dx² + dz² ≤ 2, which is the center or one of its
		// eight neighbours. The one nearest origin wins, and ties go to the lower packed position
		// so the choice is repeatable. The result is empty when no route node qualifies.
		return route.stream()
			.filter(node -> node.distSqr(center) <= 2 && node.getY() == center.getY())
			.min(Comparator.comparingDouble((BlockPos node) -> node.distSqr(origin))
				.thenComparingLong(BlockPos::asLong));
	}
}
