// Stand-in for Fabric's packet sender handed to connection events (net.fabricmc.fabric.api.networking.v1.PacketSender).
package net.fabricmc.fabric.api.networking.v1;

/**
 * Empty here, unlike Fabric's sender, which can send packets.
 */
public interface PacketSender {
}
