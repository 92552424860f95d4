// Stand-in for the game's mob navigation (net.minecraft.world.entity.ai.navigation.PathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Plain: paths come from the stand-in PathFinder (a straight greedy walk), and following a path
 * moves the mob one node per tick, to the node's block centre.
 */
public abstract class PathNavigation {
    /** Search range in blocks for single-target requests (the follow range of an ordinary mob). */
    private static final float FOLLOW_RANGE = 16.0F;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder((int) (FOLLOW_RANGE * 16));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    public Path createPath(BlockPos target, int accuracy) {
        return createPath(Set.of(target), 8, false, accuracy, FOLLOW_RANGE);
    }

    /** {@code regionOffset} widens the loaded area the search may use; {@code distance} is the range. */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float distance) {
        if (targets.isEmpty() || !level.hasChunkAt(mob.blockPosition())) return null;
        return pathFinder.findPath(mob, targets, distance, accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    /** The speed is not used: the plain mob moves one node per tick. */
    public boolean moveTo(Path path, double speed) {
        if (path == null || path.isDone()) {
            this.path = null;
            return false;
        }
        this.path = path;
        return true;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (isDone()) return;
        Node node = path.getNextNode();
        mob.setPos(node.x + 0.5, node.y, node.z + 0.5);
        path.advance();
    }
}
