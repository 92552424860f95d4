/*
 * Tracks a line-based scroll position for wrapped text. draw wraps the text, recomputes the
 * largest offset and clamps the current one, while scroll and key only move it. Because maximum is
 * set only by draw, both input methods return false until text taller than the visible rows has
 * been drawn.
 */
package de.raldaro.client.ui;

import de.raldaro.client.compat.GuiGraphics;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;

public final class InstructionScroll {
	private String content = "";
	private int offset;
	private int maximum;

	public int offset() {
		return this.offset;
	}

	public int maximum() {
		return this.maximum;
	}

	public void draw(GuiGraphics g, Font font, String text, int x, int y, int width, int visible, float scale,
			int color) {
		// A different text starts again at its first line, while redrawing the same text keeps the
		// reader's position.
		if (!this.content.equals(text)) {
			this.content = text;
			this.offset = 0;
		}
		List<String> lines = VillageUiTheme.wrapScaledLines(font, text, width - 8, scale);
		// For example, 10 wrapped lines with 4 visible give a maximum of 6, and a text that fits
		// gives 0.
		this.maximum = Math.max(0, lines.size() - visible);
		this.offset = Math.clamp(this.offset, 0, this.maximum);
		// Row height follows the scaled font but never drops below 7 pixels.
		var lineHeight = Math.max(7, Math.round((font.lineHeight + 2) * scale));
		for (int index = 0; index < Math.min(visible, lines.size() - this.offset); index++)
			VillageUiTheme.drawStringScaled(g, font, lines.get(this.offset + index), x, y + index * lineHeight,
					color, scale);
		VillageUiTheme.drawScrollBar(g, x + width - 5, y, visible * lineHeight, visible * lineHeight,
				lines.size() * lineHeight,
				this.offset * lineHeight, this.maximum * lineHeight);
	}

	public boolean scroll(double amount) {
		if (this.maximum == 0 || amount == 0.0)
			return false;
		// Each wheel event moves exactly one line whatever its size; subtracting the sign makes a
		// positive amount move towards the top.
		this.offset = Math.clamp(this.offset - (int) Math.signum(amount), 0, this.maximum);
		return true;
	}

	public boolean key(KeyEvent key) {
		if (this.maximum == 0)
			return false;
		// Map key codes to a line step, a page step or a jump to either end.
		var step = switch (key.key()) {
			case 82 -> -1;
			case 81 -> 1;
			case 75 -> -4;
			case 78 -> 4;
			case 74 -> -this.maximum;
			case 77 -> this.maximum;
			default -> 0;
		};
		if (step == 0)
			return false;
		this.offset = Math.clamp(this.offset + step, 0, this.maximum);
		return true;
	}
}
