package de.raldaro.client.compat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The mod's drawing surface: a thin wrapper around the game's GUI draw context, so screens, HUD
 * and UI helpers share one set of drawing calls.
 */
public final class GuiGraphics {
    private final GuiGraphicsExtractor graphics;

    public GuiGraphics(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    /** The game's draw context, for the calls this wrapper does not cover. */
    public GuiGraphicsExtractor unwrap() {
        return graphics;
    }

    public int guiWidth() {
        return graphics.guiWidth();
    }

    public int guiHeight() {
        return graphics.guiHeight();
    }

    public Matrix3x2fStack pose() {
        return graphics.pose();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.fill(x1, y1, x2, y2, argb);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Each enableScissor needs a matching disableScissor on the same context.
        graphics.enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        graphics.disableScissor();
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a texture of the given size stretched
     * over width x height.
     */
    public void blit(Identifier texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The argument order differs. This wrapper takes width and height before u and v, while
        // the game's call takes u and v first. Swapping them while editing draws the wrong region.
        graphics.blit(texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        graphics.renderItem(stack, x, y);
    }

    public void drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        // The colour is full ARGB, with alpha in the top byte, as callers pass it with a 0xFF
        // prefix.
        graphics.text(font, text, x, y, argb, shadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    public void setTooltipForNextFrame(Font font, Component line, int x, int y) {
        // One line is wrapped in a one-element list, so both overloads go through the list form.
        graphics.setTooltipForNextFrame(font, List.of(line), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        graphics.setTooltipForNextFrame(font, lines, x, y);
    }
}
