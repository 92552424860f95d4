// Stand-in for the game's typed character event (net.minecraft.client.input.CharacterEvent): one code point.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
