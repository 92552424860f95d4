// Stand-in for Fabric's HUD element (net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement): draws one layer of the HUD per frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
