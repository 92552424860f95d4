// Stand-in for the game's remote server entry (net.minecraft.client.multiplayer.ServerData): the address a client joined.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
