package de.raldaro.pilgrim;

import de.raldaro.network.Payloads;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pilgrims and their trade screen. No pilgrim is met in this version and the server never opens a
 * trade session, so every action the screen sends belongs to no open session and is dropped.
 */
public final class PilgrimService {
    private PilgrimService() {}

    public static void handleTradeAction(ServerPlayer player, Payloads.PilgrimTradeActionPayload payload) {
    }

    public static void handleTradeSession(ServerPlayer player, Payloads.PilgrimTradeSessionPayload payload) {
    }

    public static void onServerTick(MinecraftServer server) {
    }
}
