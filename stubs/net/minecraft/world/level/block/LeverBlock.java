// Stand-in for the game's lever (net.minecraft.world.level.block.LeverBlock): POWERED (false by default), flipped by a click.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class LeverBlock extends Block {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public LeverBlock() {
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only POWERED; the game's lever also has FACE and FACING.
        builder.add(POWERED);
    }

    /** Flips POWERED; neighbours are not updated here. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // The game also plays a click sound here; this stub does not.
        level.setBlock(pos, state.cycle(POWERED), 3);
        return InteractionResult.SUCCESS;
    }
}
