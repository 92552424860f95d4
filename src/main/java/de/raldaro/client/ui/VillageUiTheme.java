package de.raldaro.client.ui;

import de.raldaro.client.compat.GuiGraphics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/** The parchment look shared by every screen: boards, paper, frames, buttons and scaled text. */
public final class VillageUiTheme {
    private static final String ELLIPSIS = "\u2026";
    private static final int INK = 0xFF2D1B12;
    private static final int WOOD_DARK = 0xFF4B2C17;
    private static final int WOOD = 0xFF7A4E26;
    private static final int BRASS = 0xFFBD9147;
    private static final int PAPER = 0xFFF1D8A2;
    private static final int PAPER_EDGE = 0xFF9A6620;

    private VillageUiTheme() {}

    /** A control texture (64x64), e.g. "card". */
    public static Identifier control(String name) {
        // Every texture lives under the village-quest namespace.
        return Identifier.fromNamespaceAndPath("village-quest", "textures/gui/ui/controls/" + name + ".png");
    }

    /** A map marker texture (48x48): "shrine", "danger" or "caravan". */
    public static Identifier marker(String name) {
        return Identifier.fromNamespaceAndPath("village-quest", "textures/gui/ui/markers/" + name + ".png");
    }

    /** A section icon texture (32x32): "quests", "special", "atlas", "guide" or "story". */
    public static Identifier icon(String name) {
        return Identifier.fromNamespaceAndPath("village-quest", "textures/gui/ui/icons/" + name + ".png");
    }

    /** A whole texture of the given size stretched over the box. */
    public static void blitScaled(GuiGraphics g, Identifier texture, int x, int y, int width, int height,
                                  int textureWidth, int textureHeight) {
        blitRegionScaled(g, texture, x, y, width, height, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    /** One region of a texture stretched over the box; nothing is drawn for an empty box. */
    public static void blitRegionScaled(GuiGraphics g, Identifier texture, int x, int y, int width, int height,
                                        int u, int v, int regionWidth, int regionHeight,
                                        int textureWidth, int textureHeight) {
        // A zero or negative size draws nothing.
        if (width <= 0 || height <= 0) return;
        g.blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    /** A 32x32 icon texture drawn size x size. */
    public static void drawIcon(GuiGraphics g, Identifier texture, int x, int y, int size) {
        blitScaled(g, texture, x, y, size, size, 32, 32);
    }

    /** Darkens the world behind a screen. */
    public static void drawScreenShade(GuiGraphics g, int width, int height) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    /** A soft shadow 4 px below and right of a panel. */
    public static void drawPanelShadow(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x + 4, y + 4, x + width + 4, y + height + 4, 0x66000000);
    }

    /** A wooden board with a brass rim: the body of a panel. */
    public static void drawBoard(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, BRASS);
        // The brass rim is 1 px; dark wood fills from there to 4 px in.
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, WOOD_DARK);
        // The inner wood starts 4 px in, leaving a 3 px dark band.
        g.fill(x + 4, y + 4, x + width - 4, y + height - 4, WOOD);
    }

    /** A wooden frame around a panel, leaving its inside untouched. */
    public static void drawFrame(GuiGraphics g, int x, int y, int width, int height) {
        int edge = 6;
        g.fill(x, y, x + width, y + edge, WOOD);
        g.fill(x, y + height - edge, x + width, y + height, WOOD);
        g.fill(x, y + edge, x + edge, y + height - edge, WOOD);
        g.fill(x + width - edge, y + edge, x + width, y + height - edge, WOOD);
        // Brass lines run only along the top and bottom inner edges, reaching 1 px past the
        // frame's inner side.
        g.fill(x + edge - 1, y + edge - 1, x + width - edge + 1, y + edge, BRASS);
        g.fill(x + edge - 1, y + height - edge, x + width - edge + 1, y + height - edge + 1, BRASS);
    }

    /** A sheet of parchment with a darker edge. */
    public static void drawPaper(GuiGraphics g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        g.fill(x, y, x + width, y + height, PAPER_EDGE);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, PAPER);
    }

    /** A paper card; hovered or selected cards get a teal rim. */
    public static void drawCard(GuiGraphics g, int x, int y, int width, int height, boolean hovered, boolean selected) {
        drawPaper(g, x, y, width, height);
        if (hovered || selected) {
            // Selected wins over hovered.
            int rim = selected ? 0xFF315D56 : 0xFF526762;
            g.fill(x, y, x + width, y + 1, rim);
            g.fill(x, y + height - 1, x + width, y + height, rim);
            g.fill(x, y + 1, x + 1, y + height - 1, rim);
            g.fill(x + width - 1, y + 1, x + width, y + height - 1, rim);
        }
    }

    /** The title plaque of a panel: a section icon (see icon) and the title, centred together. */
    public static void drawTitle(GuiGraphics g, Font font, String title, String icon, int x, int y, int width) {
        g.fill(x, y, x + width, y + 30, BRASS);
        g.fill(x + 1, y + 1, x + width - 1, y + 29, PAPER);
        // Without a font, only the plaque is drawn.
        if (font == null) return;
        // Icon (20 px and a 6 px gap) and title are centred as one group.
        float scale = Math.min(1.2F, (width - 40.0F) / Math.max(1, font.width(title)));
        // Cut in unscaled font pixels: 160 / 0.8 = 200.
        String shown = ellipsize(font, title, (int) ((width - 40) / scale));
        // The group is the 20 px icon, the 6 px gap and the scaled title.
        int group = 26 + Math.round(font.width(shown) * scale);
        int start = x + (width - group) / 2;
        drawIcon(g, icon(icon), start, y + 5, 20);
        // The title is centred vertically in the 30 px plaque.
        drawStringScaled(g, font, shown, start + 26, y + (30 - font.lineHeight * scale) / 2.0F, INK, scale);
    }

    /**
     * A button with a centred label shrunk to fit. Disabled buttons are greyed; hovered ones
     * lighten; a highlighted button (the selected tab or the main action) is drawn in brass.
     */
    public static void drawButton(GuiGraphics g, Font font, int x, int y, int width, int height, String label,
                                  boolean enabled, boolean hovered, boolean highlighted) {
        // Disabled wins over highlighted, and highlighted over hovered.
        int face = !enabled ? 0xFF61746C : highlighted ? 0xFF8A6A2A : hovered ? 0xFF346D65 : 0xFF234E4C;
        g.fill(x, y, x + width, y + height, PAPER_EDGE);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, enabled ? 0xFFF0C775 : 0xFFB6AB83);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, face);
        if (font == null || label.isEmpty()) return;
        // The scale is capped at 0.92, with 4 px of padding per side. A 100 px button and a 115 px
        // label give 92 / 115 = 0.8.
        float scale = Math.min(0.92f, (width - 8.0f) / Math.max(1, font.width(label)));
        drawStringScaled(g, font, label, x + (width - font.width(label) * scale) / 2.0f,
                y + (height - font.lineHeight * scale) / 2.0f, enabled ? 0xFFF7E8CB : 0xFFD3DAC9, scale);
    }

    /**
     * A vertical scroll bar: a track of the given height and a thumb sized by the visible share of
     * the content; nothing when everything fits.
     */
    public static void drawScrollBar(GuiGraphics g, int x, int y, int height, int viewport, int content,
                                     int offset, int maxOffset) {
        // Also prevents dividing by content and maxOffset below.
        if (content <= viewport || maxOffset <= 0 || height <= 0) return;
        g.fill(x, y, x + 3, y + height, 0x554F321B);
        // The thumb is at least 8 px. Height 100, viewport 50 and content 200 give 25.
        int thumb = Math.max(8, height * viewport / content);
        // The offset is clamped, so maxOffset puts the thumb's bottom on the track's bottom.
        int at = y + (height - thumb) * Math.clamp(offset, 0, maxOffset) / maxOffset;
        g.fill(x, at, x + 3, at + thumb, 0xFF326D66);
    }

    /** Draws text scaled about its top-left corner. */
    public static void drawStringScaled(GuiGraphics g, Font font, String text, float x, float y, int argb, float scale) {
        if (font == null || text.isEmpty()) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The finally block pops the pose even if drawing throws, keeping the stack balanced.
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            g.drawString(font, text, 0, 0, argb, false);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Draws text wrapped to the width (in drawn pixels), at most maxLines lines; when more would
     * follow, the last line shown ends in an ellipsis.
     */
    public static void drawWrappedScaled(GuiGraphics g, Font font, String text, int x, int y, int width, int argb,
                                         float scale, int maxLines) {
        if (font == null) return;
        List<String> lines = wrapScaledLines(font, text, width, scale);
        // Line height plus 1 px, scaled and rounded: 9 at 0.75 gives 7.5, which rounds to 8.
        int step = Math.max(1, Math.round((font.lineHeight + 1) * scale));
        // A negative maxLines shows no lines.
        int shown = Math.min(lines.size(), Math.max(0, maxLines));
        for (int i = 0; i < shown; i++) {
            String line = lines.get(i);
            if (i == shown - 1 && shown < lines.size())
                line = ellipsize(font, line + ELLIPSIS, (int) (width / scale));
            drawStringScaled(g, font, line, x, y + i * step, argb, scale);
        }
    }

    /**
     * Splits text into lines that fit the width (in drawn pixels) at the scale: at line breaks, then
     * between words; a word wider than a line is cut. Blank text gives no lines.
     */
    public static List<String> wrapScaledLines(Font font, String text, int width, float scale) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        // Without a font nothing can be measured: the text stays one line.
        if (font == null) return List.of(text);
        // Room is in unscaled font pixels, at least 1.
        int room = Math.max(1, (int) (width / scale));
        // A limit of -1 keeps trailing empty paragraphs, so "a\n" gives two lines.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Runs of spaces give empty words, which are skipped, so they collapse.
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) continue;
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= room) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                // Cut an overlong word glyph by glyph; each piece keeps at least one glyph.
                for (int codePoint : word.codePoints().toArray()) {
                    String glyph = Character.toString(codePoint);
                    // The first glyph of a piece is always taken, so a glyph wider than room still
                    // gets a line.
                    if (!line.isEmpty() && font.width(line + glyph) > room) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    line.append(glyph);
                }
            }
            // Every paragraph adds its last line, even an empty one.
            lines.add(line.toString());
        }
        return lines;
    }

    /** The text itself when it fits the width, else as many leading glyphs as fit with an ellipsis. */
    public static String ellipsize(Font font, String text, int width) {
        // Without a font, the text comes back unchanged.
        if (font == null || font.width(text) <= width) return text;
        int end = text.length();
        while (end > 0) {
            // Steps back by code point, so surrogate pairs are never split.
            end = text.offsetByCodePoints(end, -1);
            // Trailing spaces go before the ellipsis is added.
            String cut = text.substring(0, end).stripTrailing() + ELLIPSIS;
            if (font.width(cut) <= width) return cut;
        }
        // When not even one glyph fits with it, only the ellipsis is returned, even if that is
        // wider than the width.
        return ELLIPSIS;
    }
}
