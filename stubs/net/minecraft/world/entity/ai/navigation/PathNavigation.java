// Stand-in for the game's mob navigation (net.minecraft.world.entity.ai.navigation.PathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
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
    private float maxVisitedNodesMultiplier = 1.0F;
    private boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        // Fixed at 256 nodes; the game scales the budget from the mob's follow range attribute,
        // times 16.
        this.pathFinder = createPathFinder((int) (FOLLOW_RANGE * 16));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    public Path createPath(BlockPos target, int accuracy) {
        return createPath(Set.of(target), 8, false, accuracy, FOLLOW_RANGE);
    }

    public Path createPath(Set<BlockPos> targets, int accuracy) {
        return createPath(targets, 8, false, accuracy, FOLLOW_RANGE);
    }

    public Path createPath(BlockPos target, int regionOffset, int accuracy) {
        return createPath(Set.of(target), regionOffset, false, accuracy, FOLLOW_RANGE);
    }

    public Path createPath(Entity target, int accuracy) {
        return createPath(Set.of(target.blockPosition()), 16, true, accuracy, FOLLOW_RANGE);
    }

    /** Held only: the plain search keeps its node budget. */
    public void setMaxVisitedNodesMultiplier(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    /** Held only: the plain mob neither swims nor sinks. */
    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /** {@code regionOffset} widens the loaded area the search may use; {@code distance} is the range. */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float distance) {
        if (targets.isEmpty() || !level.hasChunkAt(mob.blockPosition())) return null;
        // The range is fixed here; the game reads the mob's follow range attribute.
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
