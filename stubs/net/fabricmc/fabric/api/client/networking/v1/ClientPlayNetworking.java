// Stand-in for Fabric's client play networking (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking): receivers, canSend and send.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /**
     * False when the channel already has a receiver; the channel's payload type must be registered first. Receivers are the mod client's: the host's modded
     * clients all have them, plain clients none.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        host.Channels.S2C.requireRegistered(type.id());
        return host.Channels.CLIENT_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the server the current client is connected to has a receiver for the channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        host.Client client = host.Client.current();
        return client != null && client.connected() && client.serverAccepts(type.id());
    }

    /** Encodes the payload with its registered codec and carries it to the server. */
    public static void send(CustomPacketPayload payload) {
        host.Client client = host.Client.current();
        if (client == null || !client.connected()) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        client.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
