// Stand-in for the client's chat listener (net.minecraft.client.multiplayer.chat.ChatListener): keeps the system messages shown to the player.
package net.minecraft.client.multiplayer.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatListener {
    private final List<Component> received = new ArrayList<>();

    public void handleSystemMessage(Component message, boolean overlay) {
        // Overlay is ignored; the game shows those on the action bar.
        received.add(message);
    }

    /** What was shown, oldest first (read by the host). */
    public List<Component> received() {
        return List.copyOf(received);
    }
}
