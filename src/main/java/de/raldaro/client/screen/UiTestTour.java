package de.raldaro.client.screen;

import de.raldaro.commands.UiTestTourSteps;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The UI test tour shows every screen with sample data, one step of UiTestTourSteps at a time: the
 * N key moves to the next step, P back (keys no screen uses for itself, so every screen passes
 * them on). While it runs, nothing a screen does may reach the server: screens send their actions
 * and commands through here.
 */
public final class UiTestTour {
	/** SDL scancodes of the keys that walk the tour: N (next) and P (previous). */
	private static final int NEXT = 17, PREVIOUS = 19;
	private static boolean active;
	private static int step;

	private UiTestTour() {
	}

	public static boolean active() {
		return active;
	}

	/**
	 * Starts the tour at its first step (the server sent the tour payload). A screen still open
	 * closes first, while its close may still reach the server.
	 */
	public static void start() {
		// Runs while active is still false, so the closing screen's action still passes send().
		if (!active) Minecraft.getInstance().gui.setScreen(null);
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

	/** A key pressed on a tour screen: N and P walk the tour; true when the key was taken. */
	static boolean keyPressed(int key) {
		// && binds tighter than ||: the key is passed on when no tour runs or when it is neither N
		// nor P.
		if (!active || key != NEXT && key != PREVIOUS) return false;
		move(key == NEXT ? 1 : -1);
		return true;
	}

	private static void show() {
		Minecraft.getInstance().gui.setScreen(UiTestTourScreens.create(UiTestTourSteps.ALL.get(step)));
	}

	/** Sends a screen action to the server, unless the tour is running. */
	public static void send(CustomPacketPayload payload) {
		// While the tour runs, the payload is dropped.
		if (!active)
			ClientPlayNetworking.send(payload);
	}

	/** Runs a command as the player (without the leading slash), unless the tour is running. */
	public static void command(String command) {
		Minecraft client = Minecraft.getInstance();
		// Without a connection, the command is dropped.
		if (!active && client.getConnection() != null)
			client.getConnection().sendCommand(command);
	}

	/** A tour screen was closed: the tour ends with it. */
	public static void closed() {
		// Cleared first: the screen change below happens with the tour already off, so sends reach
		// the server again.
		active = false;
		Minecraft.getInstance().gui.setScreen(null);
	}
}
