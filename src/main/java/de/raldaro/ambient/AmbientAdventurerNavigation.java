/*
 * Ground navigation that may only walk over road blocks it has collected first. request records a
 * destination. Later ticks walk a cursor toward it one block per tick and snap each step to a
 * nearby road block via AmbientRoadAccess. On arrival, a single A* search runs, and its neighbor
 * filter drops any node not in the collected set. The resulting path is then re-validated every
 * tick. Any broken rule cancels movement and sets a failure flag that takeFailure reports once.
 */
package de.raldaro.ambient;

import de.raldaro.caravan.AmbientRoadAccess;
import de.raldaro.kingdom.NativeNpcPathPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/** Vanilla A* whose candidate nodes are restricted to collected road blocks. */
public final class AmbientAdventurerNavigation extends GroundPathNavigation {
    /**
     * Limits both the collected floor (a failure once more than 24 blocks are held) and the search
     * distance passed to createPath.
     */
    private static final int MAX_PATH_NODES = 24;
    /**
     * The whitelist of road blocks. The node evaluator, safe and every createPath overload check
     * against it.
     */
    private final Set<BlockPos> floor = new HashSet<>();
    private BlockPos destination;
    private BlockPos cursor;
    private BlockPos lastSafe;
    private long validUntil;
    /**
     * Starting at -40 lets the first request and the first search pass their 40-tick throttles at
     * game time 0.
     */
    private long lastRequest = -40;
    private long lastSearch = -40;
    private boolean searching;
    private boolean failed;
    private double requestedSpeed;

    public AmbientAdventurerNavigation(Mob mob, Level level) {
        super(mob, level);
        setCanOpenDoors(false);
        setCanFloat(false);
    }
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator() {
            // Runs the vanilla neighbor scan, then compacts the entries that lie on the floor to
            // the front and nulls the rest. Only the returned count is considered by the path
            // finder.
            @Override public int getNeighbors(Node[] out, Node node) {
                int count = super.getNeighbors(out, node);
                int kept = 0;
                for (int i = 0; i < count; i++) if (out[i] != null && floor.contains(out[i].asBlockPos())) out[kept++] = out[i];
                Arrays.fill(out, kept, count, null);
                return kept;
            }
        };
        // Caps visited nodes at 512, whatever the caller asks for.
        return new PathFinder(nodeEvaluator, Math.min(512, maxVisitedNodes));
    }
    /**
     * Accepts only when idle, with no pending destination, at least 40 ticks after the last
     * request, with the target within 12 blocks (144 squared), and with chunks loaded. It resets
     * collection state only, and tick does the work afterwards.
     */
    public boolean request(BlockPos target, double speed) {
        if (!(level instanceof ServerLevel world) || target == null || !isDone() || destination != null
                || world.getGameTime() - lastRequest < 40 || mob.blockPosition().distSqr(target) > 144.0 || !loaded(world)) return false;
        lastRequest = world.getGameTime();
        failed = false;
        floor.clear();
        cursor = mob.blockPosition();
        destination = target.immutable();
        lastSafe = null;
        requestedSpeed = speed;
        return true;
    }
    public boolean busy() { return destination != null || !isDone(); }
    /** Returns the failure flag and clears it. */
    public boolean takeFailure() {
        boolean occurred = failed;
        failed = false;
        return occurred;
    }
    /**
     * Requires the mob's own position to be entity-ticking. Every chunk NativeNpcPathPolicy asks
     * about must also exist and tick, probed at chunk coordinate times 16 at the mob's height.
     */
    private boolean loaded(ServerLevel world) {
        return world.isPositionEntityTicking(mob.blockPosition()) && NativeNpcPathPolicy.loaded(mob.blockPosition(), 8, 24.0f,
                (cx, cz) -> world.hasChunkAt(new BlockPos(cx * 16, mob.blockPosition().getY(), cz * 16))
                        && world.isPositionEntityTicking(new BlockPos(cx * 16, mob.blockPosition().getY(), cz * 16)));
    }
    /**
     * A path is safe when it reaches its target, has at most 32 nodes, and every node from the
     * next index onward is on the floor.
     */
    private boolean safe(Path path) {
        if (path == null || !path.canReach() || path.getNodeCount() > 32) return false;
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) if (!floor.contains(path.getNodePos(i))) return false;
        return true;
    }
    private void failure() { cancel(); failed = true; }
    /**
     * Also returns the mob's travel-read allowance to AmbientAdventurerService. It does not touch
     * the failure flag, so failure sets it after cancelling.
     */
    public void cancel() { stop(); destination = null; floor.clear(); lastSafe = null;
        if (level instanceof ServerLevel world) AmbientAdventurerService.releaseTravelReads(world, mob.getUUID()); }

    @Override public void tick() {
        // Losing loaded chunks while busy counts as a failure, not a silent pause.
        if (!(level instanceof ServerLevel world) || !loaded(world)) { if (busy()) failure(); return; }
        if (destination != null) {
            // Each collection step spends 11 travel reads. Without budget, the step waits for a
            // later tick.
            if (!AmbientAdventurerService.takeTravelReads(world, mob.getUUID(), 11)) return;
            BlockPos next = AmbientRoadAccess.near(world, cursor);
            if (next == null) {
                // Without a road here, end at the last verified floor block once at least two are known.
                if (floor.size() < 2 || lastSafe == null) { failure(); return; }
                next = lastSafe;
                destination = lastSafe;
            }
            if (floor.size() > MAX_PATH_NODES) { failure(); return; }
            floor.add(next);
            cursor = next;
            lastSafe = next;
            int dx = destination.getX() - cursor.getX(), dz = destination.getZ() - cursor.getZ();
            if (dx != 0 || dz != 0) {
                // Steps along the larger axis, and ties go to x. For example, with cursor (0,64,0)
                // and destination (3,64,1), dx=3 and dz=1, so the cursor moves to (1,64,0).
                cursor = cursor.offset(Math.abs(dx) >= Math.abs(dz) ? Integer.signum(dx) : 0, 0,
                        Math.abs(dx) < Math.abs(dz) ? Integer.signum(dz) : 0);
                return;
            }
            // Searches once the cursor column matches the destination, at most every 40 ticks and
            // only with a path permit from the service.
            if (world.getGameTime() - lastSearch < 40 || !AmbientAdventurerService.takePath(world)) return;
            lastSearch = world.getGameTime();
            // The found path is followed for at most 100 ticks before it counts as a failure.
            validUntil = world.getGameTime() + 100;
            Path path;
            // The overrides below refuse every path request and moveTo unless this flag is set.
            // The finally block guarantees the flag is reset even if the search throws.
            searching = true;
            try {
                // Only the collected floor blocks are valid path nodes.
                path = createPath(Set.of(next), 8, false, 0, MAX_PATH_NODES);
            } finally { searching = false; }
            // Clearing the destination switches later ticks from collecting to following.
            destination = null;
            if (!safe(path) || !super.moveTo(path, requestedSpeed)) { failure(); return; }
        }
        if (path != null && !isDone()) {
            // Each tick re-checks expiry and safety. Without read budget, it holds the mob in
            // place at zero speed instead of stepping.
            if (world.getGameTime() > validUntil || !safe(path)) { failure(); return; }
            var target = path.getNextNodePos();
            if (!AmbientAdventurerService.takeTravelReads(world, mob.getUUID(), 11)) {
                mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
                return;
            }
            // The next node must still be on a road.
            if (!target.equals(AmbientRoadAccess.near(world, target))) { failure(); return; }
        }
        super.tick();
    }
    private boolean permitted() { return searching && level instanceof ServerLevel world && loaded(world); }
    /**
     * Outside the internal search, or for targets off the floor, every overload returns null.
     */
    @Override public Path createPath(BlockPos pos, int accuracy) { return permitted() && floor.contains(pos) ? super.createPath(pos, accuracy) : null; }
    @Override public Path createPath(Set<BlockPos> positions, int accuracy) { return permitted() && floor.containsAll(positions) ? super.createPath(positions, accuracy) : null; }
    @Override public Path createPath(BlockPos pos, int fill, int accuracy) { return permitted() && floor.contains(pos) ? super.createPath(pos, fill, accuracy) : null; }
    /**
     * Stream targets are never served.
     */
    public Path createPath(Stream<BlockPos> positions, int accuracy) { return null; }
    @Override public Path createPath(Entity target, int accuracy) { return permitted() && target != null && floor.contains(target.blockPosition()) ? super.createPath(target, accuracy) : null; }
    /**
     * Also rejects multi-target requests and unloaded surroundings. The result is returned only if
     * safe accepts it.
     */
    @Override protected Path createPath(Set<BlockPos> targets, int fill, boolean topFirst, int order, float distance) {
        if (!permitted() || targets.size() > 1 || !floor.containsAll(targets) || !NativeNpcPathPolicy.loaded(topFirst ? mob.blockPosition().above() : mob.blockPosition(), fill, distance,
                (cx, cz) -> level.hasChunkAt(new BlockPos(cx * 16, mob.blockPosition().getY(), cz * 16))
                        && ((ServerLevel) level).isPositionEntityTicking(new BlockPos(cx * 16, mob.blockPosition().getY(), cz * 16)))) return null;
        Path path = super.createPath(targets, fill, topFirst, order, distance);
        return safe(path) ? path : null;
    }
    /**
     * Any attempt to recompute a path that is in progress ends it as a failure.
     */
    public void recomputePath() { if (path != null) failure(); }
    public void updatePathfinderMaxVisitedNodes() {}
    /**
     * The multiplier is forced to 1 so the visited-node budget stays fixed.
     */
    @Override public void setMaxVisitedNodesMultiplier(float multiplier) { super.setMaxVisitedNodesMultiplier(1.0f); }
    public boolean canCutCorner(PathType type) { return false; }
    /**
     * Starting a path is possible only inside the internal search, and only for a safe path.
     */
    @Override public boolean moveTo(Path path, double speed) { return searching && safe(path) && super.moveTo(path, speed); }
}
