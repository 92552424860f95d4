// Stand-in for the game's chat click action (net.minecraft.network.chat.ClickEvent).
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs a command when clicked. */
    record RunCommand(String command) implements ClickEvent {
    }
}
