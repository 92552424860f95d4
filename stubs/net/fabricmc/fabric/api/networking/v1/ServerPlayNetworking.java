// Stand-in for Fabric's server play networking (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking): global receivers, canSend and send.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** False when the channel already has a receiver; the channel's payload type must be registered first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        host.Channels.C2S.requireRegistered(type.id());
        return host.Channels.SERVER_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player's client registered a receiver for the channel. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.client().accepts(type.id());
    }

    /** Encodes the payload with its registered codec and carries it to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) {
            throw new IllegalStateException("Player has no connection");
        }
        player.connection.client().deliver(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
