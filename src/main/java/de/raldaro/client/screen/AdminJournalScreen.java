package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** An operator's journal: plain lines of text, a page at a time. */
public final class AdminJournalScreen extends CompatScreen {
	private static final int LINES_PER_PAGE = 18;
	private final PlainPanel panel = new PlainPanel(400, 260);
	private final List<String> lines;
	private int page;

	public AdminJournalScreen(List<String> lines) {
		super(Component.translatable("screen.village-quest.admin_journal.title"));
		this.lines = List.copyOf(lines);
	}

	private int pages() {
		return Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
	}

	private void layout() {
		panel.place(width, height);
		if (pages() > 1)
			panel.button(panel.width - 84, panel.height - 28, 64, 18, Component.literal((page + 1) + "/" + pages()),
				true, false, () -> page = (page + 1) % pages());
	}

	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		VillageUiTheme.drawScreenShade(g, width, height);
		int mx = responsiveMouseX(mouseX, panel.width, panel.height);
		int my = responsiveMouseY(mouseY, panel.width, panel.height);
		float scale = beginResponsivePanel(g, panel.width, panel.height);
		try {
			layout();
			panel.drawFrame(g, font, title, "guide", mx, my);
			VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 44, panel.width - 32, panel.height - 78);
			int first = page * LINES_PER_PAGE;
			for (int index = first; index < Math.min(lines.size(), first + LINES_PER_PAGE); index++)
				panel.text(g, font, Component.literal(lines.get(index)), 24, 50 + (index - first) * 10, panel.width - 48,
					PlainPanel.INK);
			panel.drawButtons(g, font, mx, my);
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1) return false;
		int mx = responsiveMouseX(click.x(), panel.width, panel.height);
		int my = responsiveMouseY(click.y(), panel.width, panel.height);
		layout();
		if (panel.closeContains(mx, my)) {
			onClose();
			return true;
		}
		return panel.click(mx, my);
	}

	@Override public boolean isPauseScreen() { return false; }

	@Override public void onClose() {
		if (UiTestTour.active()) UiTestTour.closed();
		else super.onClose();
	}
}
