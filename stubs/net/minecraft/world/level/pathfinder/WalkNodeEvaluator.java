// Stand-in for the game's ground node evaluator (net.minecraft.world.level.pathfinder.WalkNodeEvaluator).
package net.minecraft.world.level.pathfinder;

/**
 * Plain: blocks are not inspected. The neighbours of a node are the four horizontal steps, each at
 * the same height, one up and one down (12 candidates).
 */
public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] STEPS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    @Override
    public int getNeighbors(Node[] neighbors, Node node) {
        int count = 0;
        for (int dy : new int[] {0, 1, -1}) {
            for (int[] step : STEPS) {
                if (count < neighbors.length) neighbors[count++] = new Node(node.x + step[0], node.y + dy, node.z + step[1]);
            }
        }
        return count;
    }
}
