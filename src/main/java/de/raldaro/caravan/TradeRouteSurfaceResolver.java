package de.raldaro.caravan;

import de.raldaro.village.BlockFootingPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Where on a road column something can stand, and which blocks make a road. */
public final class TradeRouteSurfaceResolver {
    private TradeRouteSurfaceResolver() { }

    /**
     * The standing (feet) position in the column nearest to y, trying y, y+1, y-1, y+2... up to
     * range blocks away; null when no spot in that span has free feet and head over firm footing.
     */
    public static BlockPos safeSurfaceNearY(ServerLevel world, int x, int y, int z, int range) {
        // A negative range still tests y itself; range 2 tries y, y+1, y-1, y+2, y-2, so at equal
        // distance the higher spot wins.
        for (int offset = 0; offset <= Math.max(0, range); offset++) {
            BlockPos up = new BlockPos(x, y + offset, z);
            if (standable(world, up)) return up;
            // At offset 0, up and down are the same position, so it is tested once.
            if (offset == 0) continue;
            BlockPos down = new BlockPos(x, y - offset, z);
            if (standable(world, down)) return down;
        }
        return null;
    }

    /** Village paths, gravel and cobblestone. */
    public static boolean isRoadBlock(BlockState state) {
        return state.is(Blocks.DIRT_PATH) || state.is(Blocks.GRAVEL) || state.is(Blocks.COBBLESTONE);
    }

    private static boolean standable(ServerLevel world, BlockPos feet) {
        // Feet and head must both be free, over a block whose collision shape gives footing.
        return free(world, feet) && free(world, feet.above())
                && BlockFootingPolicy.supportsFooting(
                        world.getBlockState(feet.below()).getCollisionShape(world, feet.below()));
    }

    /** Room for a body: nothing to collide with and no water or lava. */
    private static boolean free(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // Fluids have no collision shape, so the fluid check is what rules out water and lava.
        return state.getCollisionShape(world, pos).isEmpty() && state.getFluidState().isEmpty();
    }
}
