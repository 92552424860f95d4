// Stand-in for the game's fluid source block (net.minecraft.world.level.block.LiquidBlock); the stand-in registers none.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class LiquidBlock extends Block implements BucketPickup {
    /** The stand-in models no fluid levels, so there is nothing to take. */
    @Override
    public ItemStack pickupBlock(LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY;
    }
}
