// Stand-in for the game's GUI draw context (net.minecraft.client.gui.GuiGraphicsExtractor): records the text drawn and where; shapes, items and textures show nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();

    /** One piece of text as drawn: its string and the screen position of its top-left corner. */
    public record Text(String text, float x, float y) {
    }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth,
            int regionHeight, int textureWidth, int textureHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Colour and shadow are ignored; only string and position are kept.
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, at.x, at.y));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    /** A tooltip beside the mouse: its lines are recorded as text, one line every 10 px. */
    public void setTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            // Recorded at once, at a fixed offset; the game draws it after the frame.
            text(font, lines.get(i).getString(), x + 12, y - 12 + i * 10, -1, true);
        }
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setTooltipForNextFrame(font, List.of(stack.getHoverName()), x, y);
    }

    /** Host: the text drawn so far, in drawing order. */
    public List<Text> texts() {
        return List.copyOf(texts);
    }
}
