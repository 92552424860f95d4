// Stand-in for the game's waterloggable blocks (net.minecraft.world.level.block.SimpleWaterloggedBlock).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface SimpleWaterloggedBlock extends BucketPickup {
    /** The stand-in keeps no water in blocks, so there is nothing to take. */
    @Override
    default ItemStack pickupBlock(LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY;
    }
}
