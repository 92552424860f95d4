// Stand-in for the client's GUI (net.minecraft.client.gui.Gui): the open screen, the HUD and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Gui {
    // The scaled window size every screen is laid out in.
    private static final int WIDTH = 640, HEIGHT = 360;

    public final Hud hud = new Hud();
    private final ChatListener chatListener = new ChatListener();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) old.removed();
        // Always 640x360 here; the game uses the scaled window size.
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    public ChatListener chatListener() {
        return chatListener;
    }
}
