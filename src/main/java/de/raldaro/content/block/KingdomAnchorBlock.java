package de.raldaro.content.block;

import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.KingdomBuildingService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
 * A building desk: one block per building role. Right-clicking it opens the building desk for
 * that role, scanned from the desk's position and facing.
 */
public final class KingdomAnchorBlock extends Block {
    /** The desk's front; the building scan puts the handover spot and the entry on this side. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Fixed per block, since each building role is its own block.
     */
    private final BuildingScanner.Role role;

    public KingdomAnchorBlock(BuildingScanner.Role role, BlockBehaviour.Properties properties) {
        super(properties);
        this.role = role;
    }

    public BuildingScanner.Role role() {
        return role;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** The front faces the player who places the desk, so they stand on its handover side. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Flipped because the placer looks away from the front; placing while facing NORTH gives
        // FACING SOUTH, toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Opening needs the server level. On the client nothing happens beyond returning SUCCESS.
        if (level instanceof ServerLevel world && player instanceof ServerPlayer serverPlayer) {
            // The stored facing steers where the scan looks for the handover spot and entry, so
            // turning the desk changes the scan.
            KingdomBuildingService.open(world, serverPlayer, pos, role, state.getValue(FACING));
        }
        return InteractionResult.SUCCESS;
    }
}
