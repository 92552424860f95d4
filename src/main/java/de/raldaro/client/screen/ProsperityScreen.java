/*
 * Shows the economy sections of one session from the latest payload, together with the open
 * section's id and a page number. layout and drawBody each work out the same window of four
 * entries from the page, so cards and buy buttons line up. When update finds the open section
 * gone, it opens the first section. A buy sends the session and the entry's id.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The prosperity screen: a tab per section, its entries a page at a time, and a button per entry
 * that buys it (the entry's id goes back with the session).
 */
public final class ProsperityScreen extends PanelScreen {
	private static final int PER_PAGE = 4;
	private static final int CARD = 48;
	private Payloads.EconomyPayload data;
	/**
	 * This stays "" when the payload has no sections; the constructor and update otherwise set it
	 * to a real id.
	 */
	private String section = "";
	private int page;

	public ProsperityScreen(Payloads.EconomyPayload data) {
		super(Component.translatable("screen.village-quest.prosperity.title"), 460, 300, "atlas");
		this.data = data;
		if (!data.sections().isEmpty()) section = data.sections().getFirst().id();
	}

	public int session() {
		return data.session();
	}

	/** A newer view of the same session; the open section stays when it still exists. */
	public void update(Payloads.EconomyPayload view) {
		data = view;
		// This runs only when the open section vanished and another exists; selecting the first
		// section also resets the page.
		if (current() == null && !data.sections().isEmpty()) selectTourSection(data.sections().getFirst().id());
	}

	/** Opens the section with this id; an unknown id leaves the open one. */
	public void selectTourSection(String id) {
		// The loop does not stop at a match; the page resets only when some id matches.
		for (Payloads.EconomySectionData candidate : data.sections()) {
			if (candidate.id().equals(id)) {
				section = id;
				page = 0;
			}
		}
	}

	private Payloads.EconomySectionData current() {
		return data.sections().stream().filter(candidate -> candidate.id().equals(section)).findFirst().orElse(null);
	}

	@Override void layout() {
		List<Payloads.EconomySectionData> sections = data.sections();
		// Tabs split the 428 usable pixels evenly: 3 sections give 142 each, drawn 138 wide. The
		// empty check avoids dividing by zero.
		int tab = sections.isEmpty() ? 0 : (panel.width - 32) / sections.size();
		for (int index = 0; index < sections.size(); index++) {
			Payloads.EconomySectionData candidate = sections.get(index);
			panel.button(16 + index * tab, 56, tab - 4, 18, candidate.title(), true, candidate.id().equals(section),
				() -> selectTourSection(candidate.id()));
		}
		Payloads.EconomySectionData open = current();
		if (open == null) return;
		// Ceiling division: 9 entries give (9 + 3) / 4 = 3 pages, and 0 entries still give 1 page.
		int pages = Math.max(1, (open.entries().size() + PER_PAGE - 1) / PER_PAGE);
		// A section that shrank on update could leave the page past its end; clamping pulls it
		// back before rows are laid out.
		page = Math.clamp(page, 0, pages - 1);
		for (int index = page * PER_PAGE; index < Math.min(open.entries().size(), (page + 1) * PER_PAGE); index++) {
			Payloads.EconomyEntryData entry = open.entries().get(index);
			// Cards are 48 high with a 4 gap, so the fourth slot starts at 80 + 3 * 52 = 236.
			int rowY = 80 + (index - page * PER_PAGE) * (CARD + 4);
			// An entry with an empty action label gets no button; an unavailable or owned entry
			// gets a disabled one.
			if (!entry.action().getString().isEmpty())
				panel.button(panel.width - 126, rowY + 15, 104, 18, entry.action(), entry.available() && !entry.owned(), true,
					() -> UiTestTour.send(new Payloads.EconomyActionPayload(data.session(), entry.id())));
		}
		// The button shows "page/pages" and wraps after the last page: with 3 pages, page 2 goes
		// back to 0.
		if (pages > 1)
			panel.button(panel.width - 76, panel.height - 26, 56, 16, Component.literal((page + 1) + "/" + pages), true, false,
				() -> page = (page + 1) % pages);
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())),
			20, 42, 200, PlainPanel.MUTED);
		// Only the first of the payload's lines is shown.
		if (!data.lines().isEmpty()) panel.text(g, font, data.lines().getFirst(), 230, 42, 210, PlainPanel.MUTED);
		Payloads.EconomySectionData open = current();
		if (open != null) {
			for (int index = page * PER_PAGE; index < Math.min(open.entries().size(), (page + 1) * PER_PAGE); index++) {
				Payloads.EconomyEntryData entry = open.entries().get(index);
				int rowY = 80 + (index - page * PER_PAGE) * (CARD + 4);
				// The last flag marks owned entries on their card.
				VillageUiTheme.drawCard(g, panel.x + 16, panel.y + rowY, panel.width - 32, CARD, false, entry.owned());
				panel.text(g, font, entry.title(), 24, rowY + 5, 300, PlainPanel.INK);
				panel.lines(g, font, entry.lines(), 24, rowY + 17, 300, PlainPanel.MUTED, 3);
				panel.text(g, font, entry.cost(), panel.width - 126, rowY + 5, 104, PlainPanel.MUTED);
			}
		}
	}
}
