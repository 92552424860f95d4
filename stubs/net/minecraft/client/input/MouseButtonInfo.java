// Stand-in for the game's mouse button info (net.minecraft.client.input.MouseButtonInfo); the primary button is numbered 1.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
