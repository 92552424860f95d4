/*
 * Holds one pending tooltip and draws it as a paper box clamped inside a panel. Callers store text
 * and cursor position with setTooltipForNextFrame, draw() lays it out and paints it, and clear()
 * empties it; the content persists until one of those replaces it. The static layout() splits on
 * newlines, wraps, hard-splits over-wide lines, caps the line count and places the box near the
 * cursor.
 */
package de.raldaro.client.ui;

import de.raldaro.client.compat.GuiGraphics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A tooltip drawn inside a panel, with wrapped lines and a capped line count
 * for compact screens.
 */
public final class KingdomUiHints {
    public record Layout(int x, int y, int width, int height, List<String> lines) {}
    /**
     * An empty list means draw() paints nothing.
     */
    private List<Component> content = List.of();
    private int mouseX;
    private int mouseY;

    public void clear() {
        content = List.of();
    }

    public void setTooltipForNextFrame(Font font, Component line, int mouseX, int mouseY) {
        setTooltipForNextFrame(font, List.of(line), mouseX, mouseY);
    }


    public void setTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        // Keep the full text; wrapping happens in layout().
        content = List.copyOf(lines);
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public static Layout layout(Font font, List<Component> lines, int mouseX, int mouseY,
                                int panelX, int panelY, int panelWidth, int panelHeight) {
        // Text may be at most 254 px wide, or less in panels narrower than 302 px.
        int maxTextWidth = Math.min(254, panelWidth - 48);
        // One line per 9 px after 72 px of chrome, between 1 and 10 lines: a panel 150 px tall
        // allows 8.
        int maxLines = Math.max(1, Math.min(10, (panelHeight - 72) / 9));
        List<String> visible = new ArrayList<>();
        for (Component hint : lines) {
            // Keep explicit line breaks; wrap only within each paragraph.
            for (String paragraph : hint.getString().split("\n")) {
                List<String> wrapped = VillageUiTheme.wrapScaledLines(font, paragraph, maxTextWidth, 0.75F);
                // Split any wrapped line that is still too wide, codepoint by codepoint.
                for (String line : wrapped) {
                    StringBuilder current = new StringBuilder();
                    // Iterating codepoints keeps surrogate pairs together when splitting.
                    for (int cp : line.codePoints().toArray()) {
                        String glyph = new String(Character.toChars(cp));
                        // The first glyph of a line is always kept, even when it alone is too
                        // wide.
                        if (!current.isEmpty() && font.width(current + glyph) * 0.75F > maxTextWidth) {
                            visible.add(current.toString());
                            current.setLength(0);
                        }
                        current.append(glyph);
                    }
                    if (!current.isEmpty()) visible.add(current.toString());
                }
            }
        }
        if (visible.size() > maxLines) {
            visible = new ArrayList<>(visible.subList(0, maxLines));
            int last = maxLines - 1;
            // The last kept line gets " ..." appended and is shortened to fit, signalling dropped
            // lines.
            visible.set(last, VillageUiTheme.ellipsize(font, visible.get(last) + " ...", (int) (maxTextWidth / 0.75F)));
        }

        // Multiplying by 3/4 matches the 0.75 draw scale; 16 adds 8 px padding per side, with a 32
        // px minimum.
        int contentWidth = Math.max(32, visible.stream().mapToInt(font::width).max().orElse(0) * 3 / 4 + 16);
        // 9 px per line plus 7 px padding above and below.
        int contentHeight = visible.size() * 9 + 14;
        // Prefers 12 px right of the cursor but stays 18 px inside both panel edges; if the box is
        // too wide the left bound wins.
        int x = Math.max(panelX + 18, Math.min(mouseX + 12, panelX + panelWidth - 18 - contentWidth));
        int y = mouseY + 15;
        // Flips the box above the cursor when below would cross the bottom margin.
        if (y + contentHeight > panelY + panelHeight - 18) y = mouseY - 12 - contentHeight;
        // The final clamp keeps the top below panelY + 43, which wins if the box is too tall for
        // the panel.
        y = Math.max(panelY + 43, Math.min(y, panelY + panelHeight - 18 - contentHeight));
        return new Layout(x, y, contentWidth, contentHeight, List.copyOf(visible));
    }

    public void draw(GuiGraphics guiGraphics, Font font, int panelX, int panelY, int panelWidth, int panelHeight) {
        if (content.isEmpty()) return;
        Layout hint = layout(font, content, mouseX, mouseY, panelX, panelY, panelWidth, panelHeight);
        // A translucent black shadow offset 2 px down and right.
        guiGraphics.fill(hint.x() + 2, hint.y() + 2, hint.x() + hint.width() + 2, hint.y() + hint.height() + 2, 0x66000000);
        VillageUiTheme.drawPaper(guiGraphics, hint.x(), hint.y(), hint.width(), hint.height());
        for (int i = 0; i < hint.lines().size(); i++) {
            VillageUiTheme.drawStringScaled(guiGraphics, font, hint.lines().get(i),
                    hint.x() + 8, hint.y() + 7 + i * 9, 0xFF2D1B12, 0.75F);
        }
    }
}
