// Stand-in for the game client (net.minecraft.client.Minecraft): the current client with its GUI, font, language, level and player.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    /** The level the client is in; null while not in a world. */
    public ClientLevel level;
    /** The player this client acts as; null while not in a world. */
    public LocalPlayer player;
    /** The remote server joined; null when playing on the integrated server. */
    public ServerData currentServer;
    /** The integrated server this client plays on; null when on a remote server. */
    public MinecraftServer singleplayerServer;
    /** The play connection (set by the host). */
    public ClientPacketListener connection;
    /**
     * Always en_us; the game uses the chosen language.
     */
    private final LanguageManager languageManager = new LanguageManager("en_us");

    /** The client being acted for; null while none runs. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Host hook: each joined modded player has its own client, made current before the host acts for it. */
    public static void setInstance(Minecraft client) {
        instance = client;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** A pause screen open in singleplayer stops the game. */
    public boolean isPaused() {
        // Unlike the game, a singleplayer world open to LAN still pauses here.
        return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
