// Stand-in for the game's trapdoor (net.minecraft.world.level.block.TrapDoorBlock): FACING (north by default), OPEN (false) and HALF (bottom).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);

    public TrapDoorBlock() {
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(HALF, Half.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only three properties: the game's trapdoor also has POWERED and WATERLOGGED, so its
        // states differ.
        builder.add(FACING, OPEN, HALF);
    }
}
