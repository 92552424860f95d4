// Stand-in for the game's server side of a player's connection (net.minecraft.server.network.ServerGamePacketListenerImpl).
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Joins the server's player to the host's client at the other end of the connection. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final host.Client client;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(host.Client client, ServerPlayer player) {
        this.client = client;
        this.player = player;
    }

    /** The client at the other end. */
    public host.Client client() {
        return client;
    }

    /**
     * Closes the connection: the client gets the reason at once, and the server removes the player when it next
     * handles its connections, as the game does.
     */
    public void disconnect(Component reason) {
        if (disconnectReason == null) {
            disconnectReason = reason;
            client.disconnected(reason);
        }
    }

    /** False once the connection is closing. */
    public boolean isAcceptingMessages() {
        return disconnectReason == null;
    }

    /** The reason the connection was closed with, or null while it is open. */
    public Component disconnectReason() {
        return disconnectReason;
    }
}
