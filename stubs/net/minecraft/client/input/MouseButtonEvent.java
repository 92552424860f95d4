// Stand-in for the game's mouse click event (net.minecraft.client.input.MouseButtonEvent): screen position and button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
