package de.raldaro.client.screen;

import de.raldaro.commands.UiTestTourSteps;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The UI test tour shows every screen with sample data, one step of UiTestTourSteps at a time: the
 * right arrow key moves to the next step, the left one back. While it runs, nothing a screen does
 * may reach the server: screens send their actions and commands through here.
 */
public final class UiTestTour {
	/** SDL scancodes of the arrow keys that walk the tour. */
	private static final int RIGHT = 79, LEFT = 80;
	private static boolean active;
	private static int step;

	private UiTestTour() {
	}

	public static boolean active() {
		return active;
	}

	/** Starts the tour at its first step (the server sent the tour payload). */
	public static void start() {
		active = true;
		step = 0;
		show();
	}

	/** Moves the running tour one step by the direction's sign (held at both ends) and shows it. */
	public static void move(int direction) {
		if (!active) return;
		step = UiTestTourSteps.move(step, direction);
		show();
	}

	/** A key pressed on a tour screen: the arrows walk the tour; true when the key was taken. */
	static boolean keyPressed(int key) {
		if (!active || key != RIGHT && key != LEFT) return false;
		move(key == RIGHT ? 1 : -1);
		return true;
	}

	private static void show() {
		Minecraft.getInstance().gui.setScreen(UiTestTourScreens.create(UiTestTourSteps.ALL.get(step)));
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
