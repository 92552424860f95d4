// Stand-in for the client side of the play connection (net.minecraft.client.multiplayer.ClientPacketListener).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    /** Sends a command (without the leading slash) for the server to run as this client's player. */
    public void sendCommand(String command) {
        host.Client.current().command(command);
    }
}
