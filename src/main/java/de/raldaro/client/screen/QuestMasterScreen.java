/*
 * Shows one quest-master session: server categories plus a party tab added on the client, the open
 * category's entries as a paged list, and the selected entry's details and actions. The state is
 * the converted payload, the open category id, the selected entry id and the page. layout rebuilds
 * tabs, list, page button and action buttons each frame, and drawBody draws the details of the
 * same selectedEntry. Entry actions send a QuestMasterActionPayload with the entry's code; party
 * actions send a QuestMasterPartyActionPayload with a code and a target. Closing sends a session
 * payload with false.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * The quest master: a tab per category and one for the party, the entries of the open category on
 * the left, the selected entry with its two actions on the right.
 */
public final class QuestMasterScreen extends PanelScreen {
	/**
	 * Id of the party tab, which layout appends after the server's categories.
	 */
	private static final String PARTY = "party";
	/** Party action codes (QuestMasterUiService). */
	private static final int PARTY_INVITE = 1, PARTY_ACCEPT = 2, PARTY_DECLINE = 3, PARTY_LEAVE = 4, PARTY_REMOVE = 5;
	/**
	 * Target sent with the leave action, which names no player.
	 */
	private static final UUID NONE = new UUID(0L, 0L);
	/** Entries listed a page at a time; the page button under the list turns the pages. */
	private static final int LIST_ROWS = 8;

	/** The screen's view: the payload's fields with the screen's own records. */
	public record QuestMasterData(int session, Component title, List<CategoryView> categories, List<EntryView> entries,
			PartyView party, long balance) {
		/**
		 * The categories and entries are copied, so later changes to the passed lists do not reach
		 * this view.
		 */
		public QuestMasterData {
			categories = List.copyOf(categories);
			entries = List.copyOf(entries);
		}

		public static QuestMasterData of(Payloads.QuestMasterPayload payload) {
			Payloads.QuestMasterPartyData party = payload.party();
			// Categories and entries keep the payload's order, and the party becomes a PartyView,
			// which copies its member lists.
			return new QuestMasterData(payload.session(), payload.title(),
				payload.categories().stream().map(c -> new CategoryView(c.id(), c.title(), c.count())).toList(),
				payload.entries().stream().map(e -> new EntryView(e.id(), e.category(), e.title(), e.source(), e.status(),
					e.quest(), e.note(), e.description(), e.progress(), e.rewards(), e.primaryAction(), e.primaryLabel(),
					e.primaryEnabled(), e.secondaryAction(), e.secondaryLabel(), e.secondaryEnabled(), e.completed())).toList(),
				new PartyView(party.active(), party.leader(), party.status(), party.members(), party.others()),
				payload.balance());
		}
	}

	/** One quest or reward; an action code of 0 means no such button. */
	public record EntryView(String id, String category, Component title, Component source, Component status,
			boolean quest, Component note, List<Component> description, List<Component> progress, List<Component> rewards,
			int primaryAction, Component primaryLabel, boolean primaryEnabled, int secondaryAction,
			Component secondaryLabel, boolean secondaryEnabled, boolean completed) {
		/**
		 * The three text lists are copied, so drawEntry reads a fixed body.
		 */
		public EntryView {
			description = List.copyOf(description);
			progress = List.copyOf(progress);
			rewards = List.copyOf(rewards);
		}
	}

	/**
	 * count appears in the tab label as "title (count)".
	 */
	public record CategoryView(String id, Component title, int count) {
	}

	public record PartyView(boolean active, boolean leader, Component status,
			List<Payloads.QuestMasterPartyMemberData> members, List<Payloads.QuestMasterPartyMemberData> others) {
		/**
		 * Members and others are copied; layoutParty and drawParty walk them in the same order.
		 */
		public PartyView {
			members = List.copyOf(members);
			others = List.copyOf(others);
		}
	}

	private QuestMasterData data;
	/**
	 * Either a server category id or PARTY; the constructor opens the first category when there is
	 * one.
	 */
	private String category = "";
	/**
	 * Holds "" when the open category has no entries, so selectedEntry returns null.
	 */
	private String selected = "";
	/**
	 * Page of the entry list, reset by selectTourCategory and capped by layout.
	 */
	private int page;

	public QuestMasterScreen(QuestMasterData data) {
		super(data.title(), 500, 300, "quests");
		this.data = data;
		// Opening the first category also selects its first entry.
		if (!data.categories().isEmpty()) selectTourCategory(data.categories().getFirst().id());
	}

	public int session() {
		return data.session();
	}

	/** A newer view of the same session; the open category and selected entry stay when they still exist. */
	public void update(QuestMasterData view) {
		data = view;
		// The party tab and a category that still exists are kept. Otherwise the first category
		// opens, or the party tab when no categories remain.
		if (!category.equals(PARTY) && view.categories().stream().noneMatch(c -> c.id().equals(category)))
			category = view.categories().isEmpty() ? PARTY : view.categories().getFirst().id();
		// entries() already reads the new data and category, so a selection that vanished moves to
		// the first entry. The page is left for layout to cap.
		if (entries().stream().noneMatch(e -> e.id().equals(selected)))
			selected = entries().isEmpty() ? "" : entries().getFirst().id();
	}

	/** Opens a category by id and selects its first entry. */
	public void selectTourCategory(String id) {
		category = id;
		page = 0;
		// entries() filters by category, so the category must be set before the first entry is
		// picked.
		selected = entries().isEmpty() ? "" : entries().getFirst().id();
	}

	private List<EntryView> entries() {
		// The list is filtered again on each call, in the payload's order; layout and drawBody
		// each call it.
		return data.entries().stream().filter(entry -> entry.category().equals(category)).toList();
	}

	private EntryView selectedEntry() {
		return entries().stream().filter(entry -> entry.id().equals(selected)).findFirst().orElse(null);
	}

	private void action(String entry, int action) {
		UiTestTour.send(new Payloads.QuestMasterActionPayload(data.session(), entry, action));
	}

	private void party(int action, UUID target) {
		UiTestTour.send(new Payloads.QuestMasterPartyActionPayload(data.session(), action, target));
	}

	@Override void layout() {
		List<CategoryView> categories = new ArrayList<>(data.categories());
		categories.add(new CategoryView(PARTY, Component.translatable("screen.village-quest.questmaster.party"), 0));
		// The party tab guarantees at least one tab, so this never divides by zero. Three
		// categories plus party give 468 / 4 = 117 pixels each.
		int tab = (panel.width - 32) / categories.size();
		for (int index = 0; index < categories.size(); index++) {
			CategoryView view = categories.get(index);
			// Only server categories show their count, for example "Daily (3)".
			Component label = view.id().equals(PARTY) ? view.title() : Component.literal(view.title().getString() + " (" + view.count() + ")");
			panel.button(16 + index * tab, 56, tab - 4, 18, label, true, view.id().equals(category),
				() -> selectTourCategory(view.id()));
		}
		if (category.equals(PARTY)) {
			layoutParty();
			return;
		}
		List<EntryView> entries = entries();
		int pages = Math.max(1, (entries.size() + LIST_ROWS - 1) / LIST_ROWS);
		// The page only ever becomes 0 or (page + 1) % pages, so capping it from above is enough
		// after the list shrinks.
		page = Math.min(page, pages - 1);
		for (int index = page * LIST_ROWS; index < Math.min(entries.size(), (page + 1) * LIST_ROWS); index++) {
			EntryView entry = entries.get(index);
			// % binds before * and +, so index 10 on page 1 takes slot 2, at y = 80 + 2 * 22 =
			// 124.
			panel.button(16, 80 + index % LIST_ROWS * 22, 160, 20, entry.title(), true, entry.id().equals(selected),
				() -> selected = entry.id());
		}
		// The page button sits just under the eighth row, at 80 + 176 = 256, and wraps from the
		// last page to the first.
		if (pages > 1)
			panel.button(16, 80 + LIST_ROWS * 22, 160, 18, Component.literal((page + 1) + "/" + pages), true, false,
				() -> page = (page + 1) % pages);
		EntryView entry = selectedEntry();
		// With no selected entry, no action buttons are added.
		if (entry == null) return;
		// The primary button is highlighted and placed at x 188; the secondary is not highlighted
		// and placed at 336. The server sets each one's code, label and enabled state.
		if (entry.primaryAction() != 0)
			panel.button(188, panel.height - 32, 140, 18, entry.primaryLabel(), entry.primaryEnabled(), true,
				() -> action(entry.id(), entry.primaryAction()));
		if (entry.secondaryAction() != 0)
			panel.button(336, panel.height - 32, 140, 18, entry.secondaryLabel(), entry.secondaryEnabled(), false,
				() -> action(entry.id(), entry.secondaryAction()));
	}

	/** Members (the leader may remove them), invitations to answer, and players to invite. */
	private void layoutParty() {
		PartyView party = data.party();
		// Buttons start at 96 and text at 100, both stepping 20, so each 16-high button lines up
		// with its name. Members come first, then others, as in drawParty.
		int rowY = 96;
		for (Payloads.QuestMasterPartyMemberData member : party.members()) {
			// Only the leader gets remove buttons, but the row advances for every member to keep
			// the alignment.
			if (party.leader()) panel.button(panel.width - 120, rowY, 100, 16,
				Component.translatable("screen.village-quest.questmaster.party.remove"), true, false,
				() -> party(PARTY_REMOVE, member.id()));
			rowY += 20;
		}
		for (Payloads.QuestMasterPartyMemberData other : party.others()) {
			// A pending invitation gets accept and decline buttons side by side, and no invite
			// button.
			if (other.invitation()) {
				panel.button(panel.width - 226, rowY, 100, 16, Component.translatable("screen.village-quest.questmaster.party.accept"),
					true, true, () -> party(PARTY_ACCEPT, other.id()));
				panel.button(panel.width - 120, rowY, 100, 16, Component.translatable("screen.village-quest.questmaster.party.decline"),
					true, false, () -> party(PARTY_DECLINE, other.id()));
			} else {
				// Invite is enabled for an online player when the viewer is in no party or leads
				// one.
				panel.button(panel.width - 120, rowY, 100, 16, Component.translatable("screen.village-quest.questmaster.party.invite"),
					other.online() && (!party.active() || party.leader()), false, () -> party(PARTY_INVITE, other.id()));
			}
			rowY += 20;
		}
		// Leave appears only while in a party.
		if (party.active())
			panel.button(panel.width - 120, panel.height - 32, 100, 18, Component.translatable("screen.village-quest.questmaster.party.leave"),
				true, false, () -> party(PARTY_LEAVE, NONE));
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())),
			20, 42, 300, PlainPanel.MUTED);
		if (category.equals(PARTY)) drawParty(g);
		else drawEntry(g);
	}

	private void drawEntry(GuiGraphics g) {
		// The detail paper starts at x 184, to the right of the 160-wide list.
		VillageUiTheme.drawPaper(g, panel.x + 184, panel.y + 80, panel.width - 200, panel.height - 118);
		EntryView entry = selectedEntry();
		if (entry == null) {
			panel.text(g, font, Component.translatable("screen.village-quest.questmaster.empty"), 192, 88, 290, PlainPanel.MUTED);
			return;
		}
		panel.text(g, font, entry.title(), 192, 86, 290, PlainPanel.INK);
		// Source and status share one line, in the GOOD colour once the entry is completed.
		panel.text(g, font, Component.literal(entry.source().getString() + " - " + entry.status().getString()), 192, 98, 290,
			entry.completed() ? PlainPanel.GOOD : PlainPanel.MUTED);
		List<Component> body = new ArrayList<>();
		// A note is added only when its text is not empty; the body is capped at 12 wrapped lines.
		if (!entry.note().getString().isEmpty()) body.add(entry.note());
		body.addAll(entry.description());
		body.addAll(entry.progress());
		body.addAll(entry.rewards());
		panel.lines(g, font, body, 192, 112, 290, PlainPanel.INK, 12);
	}

	private void drawParty(GuiGraphics g) {
		PartyView party = data.party();
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 80, panel.width - 32, panel.height - 118);
		panel.text(g, font, party.status(), 24, 84, 450, PlainPanel.INK);
		int rowY = 100;
		for (Payloads.QuestMasterPartyMemberData member : party.members()) {
			panel.text(g, font, member.name(), 24, rowY, 250, member.online() ? PlainPanel.INK : PlainPanel.MUTED);
			rowY += 20;
		}
		for (Payloads.QuestMasterPartyMemberData other : party.others()) {
			panel.text(g, font, other.name(), 24, rowY, 220, PlainPanel.MUTED);
			rowY += 20;
		}
	}

	/** Tells the server the session closed. */
	@Override void closed() {
		// Sent before super.closed, and only outside the tour.
		UiTestTour.send(new Payloads.QuestMasterSessionPayload(data.session(), false));
		super.closed();
	}
}
