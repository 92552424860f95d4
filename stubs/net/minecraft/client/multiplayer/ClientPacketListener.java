// Stand-in for the client side of the play connection (net.minecraft.client.multiplayer.ClientPacketListener).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
