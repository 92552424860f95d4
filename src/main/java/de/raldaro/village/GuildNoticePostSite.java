/*
 * Checks whether a notice post can be placed at an anchor facing a horizontal direction, and
 * computes the box it occupies. Every position the post block reports must hold clearable cover.
 * Positions on the anchor's level also need a supporting block below. Two cells behind the post,
 * opposite `forward`, must each offer a supported floor with two clear blocks above it for
 * standing.
 */
package de.raldaro.village;

import de.raldaro.content.block.GuildNoticePostBlock;
import de.raldaro.util.NaturalSurfacePolicy;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

final class GuildNoticePostSite {
    private GuildNoticePostSite() {}

    static boolean isSafe(BlockPos anchor, Direction forward, Function<BlockPos, BlockState> read) {
        if (anchor == null || forward == null || !forward.getAxis().isHorizontal() || read == null) {
            return false;
        }
        for (BlockPos position : GuildNoticePostBlock.occupiedPositions(anchor, forward)) {
            if (!GuildCornerPlacementService.isClearableCover(read.apply(position))) {
                return false;
            }
            if (position.getY() == anchor.getY()
                    && !support(read.apply(position.below()), position.below())) {
                return false;
            }
        }
        for (int step = 1; step <= 2; step++) {
            BlockPos foot = anchor.relative(forward.getOpposite(), step);
            if (!support(read.apply(foot.below()), foot.below())
                    || !GuildCornerPlacementService.isClearableCover(read.apply(foot))
                    || !GuildCornerPlacementService.isClearableCover(read.apply(foot.above()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts a block as a floor only if it passes the natural-surface structural check, has no
     * block entity, is not a rotated pillar, and has a collision shape that allows footing. The
     * shape is taken against an empty world, so neighbouring blocks do not change the result.
     */
    private static boolean support(BlockState state, BlockPos position) {
        return NaturalSurfacePolicy.isStructurallyEligible(state)
                && !state.hasBlockEntity()
                && !(state.getBlock() instanceof RotatedPillarBlock)
                && BlockFootingPolicy.supportsFooting(
                        state.getCollisionShape(EmptyBlockGetter.INSTANCE, position));
    }

    static GuildCornerLandmarkState.Footprint footprint(
            BlockPos anchor, Direction forward) {
        // The box extends one block to each side of the anchor across `forward` and two blocks up.
        // For example, facing north, right is east, so X runs from anchor−1 to anchor+1 while Z
        // stays at the anchor's value.
        Direction right = forward.getClockWise();
        BlockPos first = anchor.relative(right);
        BlockPos second = anchor.relative(right.getOpposite());
        return new GuildCornerLandmarkState.Footprint(
                Math.min(first.getX(), second.getX()), anchor.getY(),
                Math.min(first.getZ(), second.getZ()),
                Math.max(first.getX(), second.getX()), anchor.getY() + 1,
                Math.max(first.getZ(), second.getZ()));
    }
}
