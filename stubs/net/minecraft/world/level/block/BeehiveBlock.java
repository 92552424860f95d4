// Stand-in for the game's beehive and bee nest block (net.minecraft.world.level.block.BeehiveBlock): HONEY_LEVEL 0..5.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeehiveBlock extends Block implements EntityBlock {
    public static final IntegerProperty HONEY_LEVEL = IntegerProperty.create("honey_level", 0, 5);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No FACING here, unlike the game's beehive and bee nest.
        builder.add(HONEY_LEVEL);
    }
}
