// Stand-in for the game's key event (net.minecraft.client.input.KeyEvent); keys are SDL scancodes (40 Enter, 41 Esc, 43 Tab...).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
