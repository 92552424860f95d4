/*
 * Ground navigation that plans and follows paths only over a certified set of block positions,
 * valid for 40 ticks at a time. certify and certifyFloors set that set and its expiry; invalidate,
 * or a report that is not VALID, clears the set and stops movement. The path finder filters
 * vanilla walk neighbours against the set and caps the search at 512 nodes. Multi-target requests
 * also take a path token from the server work budget, and their result must pass safe. tick
 * rechecks permission and the current path on every tick and stops otherwise, while failure
 * records why the last request failed.
 */
package de.raldaro.kingdom;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Vanilla path search restricted to a certified set of walkable positions.
 */
public final class KingdomNpcNavigation extends GroundPathNavigation {
    /**
     * An empty set permits nothing, because permitted requires it to be non-empty.
     */
    private Set<BlockPos> certified = Set.of();
    /**
     * permitted compares this value with the overworld game time, so the now passed to certify is
     * measured against that clock; -1 means already expired.
     */
    private long validUntil = -1L;
    /**
     * NONE means success, UNKNOWN a failed precondition, BUDGET that no path token was left, and
     * NO_PATH that the search result was rejected.
     */
    enum Failure { NONE, UNKNOWN, BUDGET, NO_PATH }
    private Failure failure = Failure.NONE;
    Failure failure() { return failure; }

    public KingdomNpcNavigation(Mob mob, Level level) {
        super(mob, level);
        setCanOpenDoors(true);
    }

    /**
     * For example, now=1000 gives validUntil=1040, and paths stay permitted up to and including
     * game time 1040.
     */
    public void certify(BuildingScanner.Report report, long now) {
        if (report.status() != BuildingScanner.Status.VALID) {
            certified = Set.of();validUntil = -1L;stop();return;
        }
        // The report's set is stored as given, whereas certifyFloors copies its input.
        certified = report.walkable();
        validUntil = now + 40L;
    }

    public void invalidate() { certified = Set.of();validUntil = -1L;stop(); }

    // Certifies a floor set directly, with the same 40-tick validity as certify().
    void certifyFloors(Set<BlockPos> floor, long now) {
        certified = Set.copyOf(floor);
        validUntil = now + 40L;
    }

    @Override protected PathFinder createPathFinder(int maxNodes) {
        // The evaluator reads the certified field each time it expands a node, so a later certify
        // or invalidate affects searches built afterwards.
        this.nodeEvaluator = new WalkNodeEvaluator() {
            @Override public int getNeighbors(Node[] neighbors, Node node) {
                return NativeNpcPathPolicy.certifiedNeighbors(neighbors, super.getNeighbors(neighbors, node), certified);
            }
        };
        // The node count is limited to at most 512, whatever the caller asks for.
        return new PathFinder(this.nodeEvaluator, Math.min(maxNodes, 512));
    }

    /**
     * Requires an unexpired and non-empty certification, an entity-ticking mob position, and
     * loaded chunks around the mob; chunk coordinates are turned into block coordinates by
     * multiplying by 16 at the mob's Y.
     */
    private boolean permitted(ServerLevel world) {
        long now = world.getServer().overworld().getGameTime();
        return validUntil >= now && !certified.isEmpty() && world.isPositionEntityTicking(this.mob.blockPosition())
                && NativeNpcPathPolicy.loaded(this.mob.blockPosition(), 8, 24f, (x,z) -> world.hasChunkAt(new BlockPos(x*16,this.mob.blockPosition().getY(),z*16)));
    }

    @Override public Path createPath(BlockPos target, int accuracy) {
        // failure is reset first so that a reason from an earlier request is not reported.
        failure = Failure.NONE;
        // Only a certified target is searched; otherwise the request fails with UNKNOWN.
        if (this.level instanceof ServerLevel world && permitted(world) && certified.contains(target)) return super.createPath(target, accuracy);
        failure = Failure.UNKNOWN;
        return null;
    }

    @Override protected Path createPath(Set<BlockPos> targets, int padding, boolean above, int accuracy, float distance) {
        // At most 8 targets, all of them certified, with loaded chunks around the start point,
        // which is raised one block when above is set.
        if (!(this.level instanceof ServerLevel world) || !permitted(world) || targets.size()>8 || !certified.containsAll(targets)
                || !NativeNpcPathPolicy.loaded(above ? this.mob.blockPosition().above() : this.mob.blockPosition(), padding, distance,
                (x,z) -> world.hasChunkAt(new BlockPos(x*16,this.mob.blockPosition().getY(),z*16)))) {failure = Failure.UNKNOWN;return null;}
        // The budget is charged only after the cheap checks pass, so requests rejected earlier use
        // no path token.
        if (!KingdomBuildingService.workBudget(world.getServer()).takePaths(1)) {failure = Failure.BUDGET;return null;}
        Path result = super.createPath(targets, padding, above, accuracy, distance);
        // A null or unreachable result, one longer than 64 nodes, or one that leaves the
        // certified, ticking area counts as NO_PATH.
        if (!safe(result, world)) {failure = Failure.NO_PATH;return null;}
        failure = Failure.NONE;
        return result;
    }

    private boolean safe(Path candidate, ServerLevel world) {
        // Paths longer than 64 nodes are rejected outright.
        if (candidate==null || !candidate.canReach() || candidate.getNodeCount()>64) return false;
        // Checking starts at the next node index, so nodes already passed are skipped when tick
        // rechecks the current path.
        for (int i = candidate.getNextNodeIndex(); i < candidate.getNodeCount(); i++) {
            var pos = candidate.getNodePos(i);
            if (!certified.contains(pos)||!world.hasChunkAt(pos)||!world.isPositionEntityTicking(pos)) return false;
        }
        return true;
    }

    @Override public void tick() {
        // Because && binds tighter than ||, safe is only called when a path exists; any failed
        // check stops navigation instead of ticking it.
        if (!(this.level instanceof ServerLevel world) || !permitted(world) || this.path!=null && !safe(this.path, world)) stop();
        else super.tick();
    }
}
