package de.raldaro.village;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The guild corner of a village: where a guild notice post may stand. The tree places no corner
 * and keeps no landmark, so its hooks have nothing to follow; what it does decide is which
 * blocks a post may clear away.
 */
public final class GuildCornerPlacementService {
    private GuildCornerPlacementService() {}

    /** Replaceable cover (air, grass, snow layers...) holding no fluid. */
    public static boolean isClearableCover(BlockState state) {
        return state != null && state.is(BlockTags.REPLACEABLE) && state.getFluidState().isEmpty();
    }

    /** No landmark is kept, so no replaced block can break one. */
    public static void onBlockReplaced(ServerLevel world, BlockPos pos, BlockState before, BlockState after) {
    }

    public static void onServerTick(MinecraftServer server) {
    }

    public static void handleDisconnect(UUID player) {
    }

    public static void resetRuntimeState() {
    }
}
