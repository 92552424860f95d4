// Stand-in for the game's lantern block (net.minecraft.world.level.block.LanternBlock): standing or HANGING.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The game's lantern also has WATERLOGGED, which this stub leaves out.
        builder.add(HANGING);
    }
}
