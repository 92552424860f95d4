package de.raldaro.content.block;

import de.raldaro.shrine.VillageBondService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The guild notice post: a board three blocks wide and two high, standing on its anchor block.
 * Right-clicking it opens the village's notice journey, whose requests button leads to the board.
 */
public final class GuildNoticePostBlock extends Block {
    /** Points away from the reader, who stands behind the post looking into it. */
    private static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GuildNoticePostBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The six cells the board covers: the anchor and one block to either side across the facing,
     * on the anchor's level and the one above.
     */
    public static Iterable<BlockPos> occupiedPositions(BlockPos anchor, Direction forward) {
        // For forward NORTH, right is EAST, so the cells run west to east across the board.
        Direction right = forward.getClockWise();
        List<BlockPos> cells = new ArrayList<>();
        // Bottom row first, then the top row, each from side -1 to 1. For example, anchor 0,64,0
        // facing NORTH gives x -1..1 at y 64, then at y 65.
        for (int up = 0; up <= 1; up++) {
            for (int side = -1; side <= 1; side++) {
                cells.add(anchor.relative(right, side).above(up));
            }
        }
        // Callers get an unmodifiable copy and cannot add or drop cells.
        return List.copyOf(cells);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The board faces the player who places it: they stand behind it, where it is read from. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Unlike the building desk, FACING is not flipped: it is the placer's own look direction.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Only the server opens the journey. The client side still returns SUCCESS, so the click
        // counts as handled on both sides.
        if (player instanceof ServerPlayer serverPlayer) {
            VillageBondService.openNoticeJourney(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
