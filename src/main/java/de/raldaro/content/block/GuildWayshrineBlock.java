/*
 * Keeps the wayshrine store in step with the block, server side only. A player placing it records
 * a shrine under the world's dimension key and the block position, with the placer as owner and an
 * empty name. A player breaking it removes the record under that same key pair, and a right-click
 * opens it for the clicking player.
 */
package de.raldaro.content.block;

import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.WayshrineState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The guild wayshrine: placing it makes the placer its owner, breaking it takes it off the network, and
 * right-clicking it opens it, with the viewer's other shrines to travel to.
 */
public final class GuildWayshrineBlock extends Block {
    public GuildWayshrineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level instanceof ServerLevel world && placer instanceof ServerPlayer player) {
            // immutable() keeps a mutable position passed in from changing the stored entry later;
            // the dimension key and position here must match the pair used for removal below.
            WayshrineState.get(world.getServer()).put(new WayshrineState.Shrine(VillageBondService.dimensionKey(world),
                    pos.immutable(), player.getUUID(), ""));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel world) {
            // Removal runs before the superclass handling and uses the same dimension key and
            // position as placement, so the entry recorded by setPlacedBy is the one dropped.
            WayshrineState.get(world.getServer()).remove(VillageBondService.dimensionKey(world), pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer) {
            VillageBondService.openWayshrine(serverPlayer, pos);
        }
        // SUCCESS is returned on both sides, so the click counts as handled on the client too,
        // while only the server opens the screen.
        return InteractionResult.SUCCESS;
    }
}
