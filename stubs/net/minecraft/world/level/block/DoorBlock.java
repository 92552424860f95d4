// Stand-in for the game's door block (net.minecraft.world.level.block.DoorBlock): OPEN and POWERED, of one block set type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    private final BlockSetType type;

    public DoorBlock(BlockSetType type) {
        this.type = type;
    }

    public BlockSetType type() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only two of the game's five door properties; FACING, HALF and HINGE are absent here.
        builder.add(OPEN, POWERED);
    }
}
