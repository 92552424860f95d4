// Stand-in for the game's node evaluator (net.minecraft.world.level.pathfinder.NodeEvaluator): names the candidate next nodes.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    /** Writes the candidate neighbours of {@code node} into {@code neighbors} and returns how many were written. */
    public abstract int getNeighbors(Node[] neighbors, Node node);
}
