package de.raldaro.guildtown;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Hooks of the guild town. The town's projects are saved in GuildTownSharedState and a player's
 * own progress in GuildTownProgress; the tree holds no town logic that a tick, a use or a
 * disconnect would drive, and this class keeps no runtime state of its own.
 */
public final class GuildTownService {
    private GuildTownService() {}

    /**
     * Each hook returns at once, so callers may invoke them on every tick, entity use or
     * disconnect without any work being done here.
     */
    public static void onServerTick(MinecraftServer server) {
    }

    public static void onUseEntity(ServerLevel world, ServerPlayer player, Entity entity, ItemStack stack) {
    }

    public static void handleDisconnect(ServerLevel world, UUID player) {
    }
}
