/*
 * Shows a fixed list of text lines on paper in pages of eighteen, with a page button that counts
 * up and wraps back to the first page; the button is only added when there is more than one page.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;

import java.util.List;

import net.minecraft.network.chat.Component;

/** An operator's journal: plain lines of text, a page at a time. */
public final class AdminJournalScreen extends PanelScreen {
	private static final int LINES_PER_PAGE = 18;
	private final List<String> lines;
	private int page;

	public AdminJournalScreen(List<String> lines) {
		super(Component.translatable("screen.village-quest.admin_journal.title"), 400, 260, "guide");
		// The list is copied into an unmodifiable one, so later changes to the caller's list don't
		// reach the pages.
		this.lines = List.copyOf(lines);
	}

	private int pages() {
		// Rounds up and gives at least one page: 40 lines give (40 + 17) / 18 = 3 pages, and no
		// lines still give 1.
		return Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
	}

	@Override void layout() {
		if (pages() > 1)
			panel.button(panel.width - 84, panel.height - 28, 64, 18, Component.literal((page + 1) + "/" + pages()),
				true, false, () -> page = (page + 1) % pages());
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 44, panel.width - 32, panel.height - 78);
		int first = page * LINES_PER_PAGE;
		for (int index = first; index < Math.min(lines.size(), first + LINES_PER_PAGE); index++)
			panel.text(g, font, Component.literal(lines.get(index)), 24, 50 + (index - first) * 10, panel.width - 48,
				PlainPanel.INK);
	}
}
