// Stand-in for the game's growing tip of a vine plant (net.minecraft.world.level.block.GrowingPlantHeadBlock): AGE 0 to 25.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's block, nothing here ages the tip on random ticks.
 */
public abstract class GrowingPlantHeadBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 25);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    public boolean isMaxAge(BlockState state) {
        return state.getValue(AGE) == 25;
    }

    public BlockState getMaxAgeState(BlockState state) {
        return state.setValue(AGE, 25);
    }
}
