// Stand-in for the game's path search (net.minecraft.world.level.pathfinder.PathFinder).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * Plain: a greedy walk instead of A*. From the mob's block it repeatedly takes the evaluator's
 * neighbour closest to the target, so open ground gives a straight path and an evaluator that
 * filters its neighbours still decides which cells may be used. Every node must be in a loaded
 * chunk. The walk stops at the target, when no neighbour gets closer, or after maxVisitedNodes steps;
 * the path then reaches the target only if its end lies within {@code accuracy} (Manhattan).
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** Null when no target lies within {@code maxRange} of the mob. */
    public Path findPath(Mob mob, Set<BlockPos> targets, float maxRange, int accuracy) {
        BlockPos origin = mob.blockPosition();
        BlockPos target = targets.stream().filter(pos -> pos.distSqr(origin) <= (double) maxRange * maxRange)
                .min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(origin)).thenComparingLong(BlockPos::asLong))
                .orElse(null);
        if (target == null) return null;
        Node current = new Node(origin.getX(), origin.getY(), origin.getZ());
        List<Node> nodes = new ArrayList<>(List.of(current));
        Set<Node> visited = new HashSet<>(nodes);
        Node[] buffer = new Node[32];
        while (nodes.size() <= maxVisitedNodes && manhattan(current, target) > 0) {
            int count = nodeEvaluator.getNeighbors(buffer, current);
            Node best = null;
            for (int i = 0; i < count; i++) {
                Node candidate = buffer[i];
                if (candidate == null || visited.contains(candidate)
                        || !mob.level().hasChunkAt(candidate.asBlockPos())) continue;
                if (distSqr(candidate, target) < distSqr(best == null ? current : best, target)) best = candidate;
            }
            if (best == null) break;
            visited.add(best);
            nodes.add(best);
            current = best;
        }
        return new Path(nodes, target, manhattan(current, target) <= accuracy);
    }

    private static int manhattan(Node node, BlockPos pos) {
        return Math.abs(node.x - pos.getX()) + Math.abs(node.y - pos.getY()) + Math.abs(node.z - pos.getZ());
    }

    private static long distSqr(Node node, BlockPos pos) {
        long dx = node.x - pos.getX(), dy = node.y - pos.getY(), dz = node.z - pos.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
