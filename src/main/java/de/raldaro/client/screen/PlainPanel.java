package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * The plain layout the village network, journal and trade screens share: a centred board of a fixed
 * size with a title plaque, a close box and the buttons laid out for the current frame. A screen
 * lays its buttons out again before it draws and before it handles a click, so both see the same
 * boxes.
 */
final class PlainPanel {
	static final int INK = 0xFF2D1B12;
	static final int MUTED = 0xFF6B5238;
	static final int GOOD = 0xFF2F6B3A;

	/** A button in window coordinates of the panel at full size; a disabled one takes no clicks. */
	record Button(int x, int y, int width, int height, String label, boolean enabled, boolean highlighted,
			Runnable action) {
		boolean contains(int mouseX, int mouseY) {
			// Half-open box. Example: x 16 and width 120 cover 16 through 135.
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}
	}

	final int width;
	final int height;
	int x;
	int y;
	private final List<Button> buttons = new ArrayList<>();

	PlainPanel(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Centres the panel in the window and forgets the buttons of the last layout. */
	void place(int screenWidth, int screenHeight) {
		// Integer centring. Example: window 854 and width 440 gives x 207. A panel wider than the
		// window gets a negative x.
		x = (screenWidth - width) / 2;
		y = (screenHeight - height) / 2;
		buttons.clear();
	}

	/** Adds a button at a position relative to the panel's top-left corner. */
	void button(int dx, int dy, int w, int h, Component label, boolean enabled, boolean highlighted, Runnable action) {
		// The stored position is absolute: the panel offset at layout time plus dx, dy. A button
		// therefore only matches the place() call just before it.
		buttons.add(new Button(x + dx, y + dy, w, h, label.getString(), enabled, highlighted, action));
	}

	/** The board, the title plaque with its icon (titleInset from each side), and the close box. */
	void drawFrame(GuiGraphics g, Font font, Component title, String icon, int titleInset, int mouseX, int mouseY) {
		VillageUiTheme.drawPanelShadow(g, x, y, width, height);
		VillageUiTheme.drawBoard(g, x, y, width, height);
		VillageUiTheme.drawTitle(g, font, title.getString(), icon, x + titleInset, y + 6, width - 2 * titleInset);
		KingdomUiAssets.closeButton(g, x, y, width, height, closeContains(mouseX, mouseY));
	}

	boolean closeContains(int mouseX, int mouseY) {
		return KingdomUiAssets.closeBounds(x, y, width, height).contains(mouseX, mouseY);
	}

	void drawButtons(GuiGraphics g, Font font, int mouseX, int mouseY) {
		for (Button button : buttons)
			VillageUiTheme.drawButton(g, font, button.x(), button.y(), button.width(), button.height(), button.label(),
				button.enabled(), button.contains(mouseX, mouseY), button.highlighted());
	}

	/** Runs the enabled button under the mouse; true when one took the click. */
	boolean click(int mouseX, int mouseY) {
		// Iterates a copy, so an action that clears or adds buttons cannot disturb the loop. Only
		// the first enabled match runs.
		for (Button button : List.copyOf(buttons)) {
			if (button.enabled() && button.contains(mouseX, mouseY)) {
				button.action().run();
				return true;
			}
		}
		return false;
	}

	/** One line of text at a position relative to the panel, cut to the width. */
	void text(GuiGraphics g, Font font, Component text, int dx, int dy, int w, int color) {
		VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, text.getString(), w), x + dx, y + dy,
			color, 1.0f);
	}

	/**
	 * Lines of text wrapped to the width at 0.85 scale, from a position relative to the panel, at
	 * most maxLines drawn lines in all; returns the offset below the last line drawn.
	 */
	int lines(GuiGraphics g, Font font, List<Component> lines, int dx, int dy, int w, int color, int maxLines) {
		// Line step at 0.85 scale. Example: lineHeight 9 gives round(8.5) = 9. Without a font,
		// round(7.65) = 8.
		int step = Math.round((font == null ? 9 : font.lineHeight + 1) * 0.85f);
		int at = dy;
		int left = maxLines;
		for (Component line : lines) {
			if (left <= 0) break;
			// An entry always takes at least one line, even when wrapping yields none. The count
			// is capped by the lines left.
			int count = Math.min(left, Math.max(1, VillageUiTheme.wrapScaledLines(font, line.getString(), w, 0.85f).size()));
			VillageUiTheme.drawWrappedScaled(g, font, line.getString(), x + dx, y + at, w, color, 0.85f, count);
			at += count * step;
			left -= count;
		}
		// When maxLines runs out mid-list, the rest of the entries are dropped silently.
		return at;
	}
}
