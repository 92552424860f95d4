// Stand-in for the client's in-game overlay state (the HUD of net.minecraft.client.gui.Gui): whether it is hidden (F1).
package net.minecraft.client.gui;

public class Hud {
    /** No one presses F1 here: the HUD is always shown. */
    public boolean isHidden() {
        return false;
    }
}
