// Stand-in for Fabric's HUD layer registry (net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry): the mod's HUD elements by id.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** Elements the mods attached, in registration order; the host draws a frame of them on request. */
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    /** Adds an element drawn right after the anchor layer. */
    public static synchronized void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        // The anchor is ignored here: elements draw in registration order, unlike Fabric, which
        // places each right after its anchor.
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** Host: draws one frame of every element, in order. */
    public static synchronized void extractAll(GuiGraphicsExtractor graphics) {
        for (HudElement element : ELEMENTS.values()) {
            element.extractRenderState(graphics, new DeltaTracker() {});
        }
    }
}
