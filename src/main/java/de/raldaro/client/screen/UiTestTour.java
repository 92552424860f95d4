package de.raldaro.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The UI test tour shows every screen with sample data. While it runs, nothing a screen does may
 * reach the server: screens send their actions and commands through here.
 */
public final class UiTestTour {
	private static boolean active;

	private UiTestTour() {
	}

	public static boolean active() {
		return active;
	}

	/** Starts the tour (the server sent the tour payload). */
	public static void start() {
		active = true;
	}

	/** Sends a screen action to the server, unless the tour is running. */
	public static void send(CustomPacketPayload payload) {
		if (!active)
			ClientPlayNetworking.send(payload);
	}

	/** Runs a command as the player (without the leading slash), unless the tour is running. */
	public static void command(String command) {
		Minecraft client = Minecraft.getInstance();
		if (!active && client.getConnection() != null)
			client.getConnection().sendCommand(command);
	}

	/** A tour screen was closed: the tour ends with it. */
	public static void closed() {
		active = false;
		Minecraft.getInstance().gui.setScreen(null);
	}
}
