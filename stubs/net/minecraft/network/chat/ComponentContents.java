// Stand-in for the game's text contents (net.minecraft.network.chat.ComponentContents): literal or translatable.
package net.minecraft.network.chat;

public interface ComponentContents {
}
