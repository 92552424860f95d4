// Stand-in for the game's block hit (net.minecraft.world.phys.BlockHitResult): the block a click or ray hit, or a ray's miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;
    private final Direction direction;

    /** A hit on the block whose face is not known (rays): reads as its top face. */
    public BlockHitResult(BlockPos blockPos) {
        this(blockPos, false, Direction.UP);
    }

    /** A click on a face of a block; plain: the exact point and "inside" are not kept. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(blockPos, false, direction);
    }

    private BlockHitResult(BlockPos blockPos, boolean miss, Direction direction) {
        this.blockPos = blockPos;
        this.miss = miss;
        this.direction = direction;
    }

    /** A ray that reached its end at the position without hitting a block. */
    public static BlockHitResult miss(BlockPos pos) {
        // Misses always face up here; the game's miss is given its direction.
        return new BlockHitResult(pos, true, Direction.UP);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
