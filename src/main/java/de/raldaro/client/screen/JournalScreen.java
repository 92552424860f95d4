/*
 * Shows the journal as a row of tabs, one per open section, over a paper page whose lines page
 * builds for the chosen section, with action buttons below that depend on that section. Which
 * sections exist comes from flags in JournalScreenData; update swaps data and quests, and both
 * update and selectTourSection fall back when the wanted section is not open. Server actions go
 * out through UiTestTour.send, while pins go through QuestTrackerFocus.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.config.QuestTrackerFocus;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.quest.JournalActiveQuest;
import de.raldaro.reputation.ReputationViewService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The journal book: an overview page and a tab per section the journal opened (quests, party,
 * atlas, trust, charters, guide, network, guild path). From it the player cancels the daily, weekly
 * or encounter quest (JournalActionPayload 0, 1, 2), toggles the tracker, pins a running quest on
 * it (QuestTrackerFocus), opens the quest setup and the trust screen; closing it ends its server
 * session (3).
 */
public final class JournalScreen extends PanelScreen {
	private static final String OVERVIEW = "overview", QUESTS = "quests", PARTY = "party", ATLAS = "atlas", TRUST = "trust",
		CHARTERS = "charters", GUIDE = "guide", NETWORK = "network", GUILD_PATH = "guild_path";
	/**
	 * These codes are sent in JournalActionPayload; CANCEL_ENCOUNTER is also compared with each
	 * running quest's cancelAction.
	 */
	private static final int CANCEL_DAILY = 0, CANCEL_WEEKLY = 1, CANCEL_ENCOUNTER = 2, CLOSE = 3;
	private static final String TEXT = "screen.village-quest.journal.";
	private JournalScreenData data;
	private List<JournalActiveQuest> quests;
	private ReputationViewService.View reputation;
	/**
	 * The open section's id, one of the names above; it starts on the overview.
	 */
	private String section = OVERVIEW;

	public JournalScreen(JournalScreenData data) {
		// Built from plain data the journal has no running quests, so the pin and encounter cancel
		// buttons stay disabled.
		this(data, List.of());
	}

	public JournalScreen(Payloads.JournalPayload payload) {
		this(JournalScreenData.of(payload), payload.quests());
	}

	private JournalScreen(JournalScreenData data, List<JournalActiveQuest> quests) {
		super(Component.translatable(TEXT + "title"), 540, 300, "story", 120, false);
		this.data = data;
		this.quests = quests;
	}

	/** A newer journal; a section that closed falls back to the overview. */
	public void update(Payloads.JournalPayload payload) {
		data = JournalScreenData.of(payload);
		quests = payload.quests();
		// A section the new data no longer opens would have no tab, so the page goes back to the
		// overview.
		if (!sections().contains(section)) section = OVERVIEW;
	}

	/** The player's standing, shown on the trust page. */
	public void updateReputation(ReputationViewService.View view) {
		reputation = view;
	}

	/**
	 * Opens the section a tour state names: the quest states open the quests, the atlas states the
	 * trust or charters page (the atlas when that page is closed); an unknown name opens the
	 * overview.
	 */
	public void selectTourSection(String state) {
		// Three tour states are renamed to section ids; any other state is tried as a section id
		// as it stands, so "party" opens the party page when that is open.
		String wanted = switch (state) {
			case "quests_reset" -> QUESTS;
			case "atlas_trust" -> TRUST;
			case "atlas_charters" -> CHARTERS;
			default -> state;
		};
		List<String> open = sections();
		// For example "atlas_trust" with the trust page closed but the atlas open opens the atlas;
		// with the atlas closed as well, the overview.
		section = open.contains(wanted) ? wanted
			: state.startsWith("atlas") && open.contains(ATLAS) ? ATLAS : OVERVIEW;
	}

	private List<String> sections() {
		// The overview is always first and always present, so the list is never empty and the tab
		// width in layout never divides by zero.
		List<String> open = new ArrayList<>(List.of(OVERVIEW));
		if (data.questsSection()) open.add(QUESTS);
		if (data.partySection()) open.add(PARTY);
		if (data.atlasSection()) open.add(ATLAS);
		if (data.trustSection()) open.add(TRUST);
		if (data.chartersSection()) open.add(CHARTERS);
		if (data.guideSection()) open.add(GUIDE);
		if (data.networkSection()) open.add(NETWORK);
		if (data.guildPathSection()) open.add(GUILD_PATH);
		return open;
	}

	@Override void layout() {
		List<String> open = sections();
		// Tabs share the panel width less 32 px equally, leaving a 3 px gap: with all nine
		// sections open and the panel 540 px wide, each slot is 508 / 9 = 56 px and each button 53
		// px.
		int tab = (panel.width - 32) / open.size();
		for (int index = 0; index < open.size(); index++) {
			String id = open.get(index);
			panel.button(16 + index * tab, 44, tab - 3, 18, Component.translatable(TEXT + "section." + id), true, id.equals(section),
				() -> section = id);
		}
		int buttonY = panel.height - 30;
		switch (section) {
			case OVERVIEW -> {
				panel.button(16, buttonY, 150, 18, Component.translatable(TEXT + (data.trackerEnabled() ? "tracker.hide" : "tracker.show")),
					true, false, () -> UiTestTour.send(new Payloads.QuestTrackerActionPayload()));
				panel.button(172, buttonY, 150, 18, Component.translatable(TEXT + "setup"), true, false,
					() -> UiTestTour.send(new QuestSetupPayloads.Open()));
				QuestTrackerFocus focus = QuestTrackerFocus.current();
				// Pinning needs at least one running quest; each press moves the pin on through
				// pinNext.
				panel.button(328, buttonY, 96, 18, Component.translatable(TEXT + "tracker.pin"), !quests.isEmpty(), false,
					this::pinNext);
				panel.button(430, buttonY, 94, 18, Component.translatable(TEXT + (focus.onlyPinned() ? "tracker.all_rows"
					: "tracker.only_pinned")), true, false, focus::toggleOnlyPinned);
			}
			case QUESTS -> {
				panel.button(16, buttonY, 150, 18, Component.translatable(TEXT + "cancel.daily"), data.dailyActive(), false,
					() -> UiTestTour.send(new Payloads.JournalActionPayload(CANCEL_DAILY)));
				panel.button(172, buttonY, 150, 18, Component.translatable(TEXT + "cancel.weekly"), data.weeklyActive(), false,
					() -> UiTestTour.send(new Payloads.JournalActionPayload(CANCEL_WEEKLY)));
				// Enabled when any running quest carries cancel action 2.
				panel.button(328, buttonY, 150, 18, Component.translatable(TEXT + "cancel.encounter"),
					quests.stream().anyMatch(quest -> quest.cancelAction() == CANCEL_ENCOUNTER), false,
					() -> UiTestTour.send(new Payloads.JournalActionPayload(CANCEL_ENCOUNTER)));
			}
			case TRUST -> panel.button(16, buttonY, 150, 18, Component.translatable(TEXT + "open_trust"), true, true,
				() -> UiTestTour.send(new ReputationPayloads.OpenPayload()));
			// The other sections have no action buttons.
			default -> {
			}
		}
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 66, panel.width - 32, panel.height - 102);
		panel.lines(g, font, page(), 24, 72, panel.width - 48, PlainPanel.INK, 18);
	}

	/** The lines of the open section. */
	private List<Component> page() {
		List<Component> lines = new ArrayList<>();
		switch (section) {
			case QUESTS -> {
				slot(lines, "daily", data.dailyActive(), data.dailyTitle(), data.dailyProgress());
				slot(lines, "weekly", data.weeklyActive(), data.weeklyTitle(), data.weeklyProgress());
				slot(lines, "story", data.storyActive(), data.storyTitle(), data.storyProgress());
				slot(lines, "pilgrim", data.pilgrimActive(), data.pilgrimTitle(), data.pilgrimProgress());
				slot(lines, "special", data.specialActive(), data.specialTitle(), data.specialProgress());
				// After the fixed slots, each running quest adds its title and then its detail
				// lines.
				for (JournalActiveQuest quest : quests) {
					lines.add(quest.entry().title());
					lines.addAll(quest.details());
				}
			}
			case PARTY -> lines.add(Component.translatable(TEXT + (data.partyActive() ? "party.active" : "party.none")));
			// Atlas and network share the per-village loop: network puts its summary first and
			// keeps one line per village, while atlas adds each village's figures, need and notes.
			case ATLAS, NETWORK -> {
				if (section.equals(NETWORK)) {
					Payloads.NetworkSummaryData network = data.network();
					lines.add(network.title());
					lines.add(Component.translatable(TEXT + "network.counts", network.villages(), network.trusted(), network.allied()));
					lines.add(network.status());
					lines.add(network.hint());
				}
				for (Payloads.NetworkVillageData village : data.villages()) {
					lines.add(Component.literal(village.name().getString() + " - " + village.bond().getString() + " - "
						+ village.availability().getString()));
					if (section.equals(ATLAS)) {
						lines.add(Component.translatable(TEXT + "village", village.trust(), village.prosperity(), village.distance(),
							village.stats().buildings(), village.stats().routes()));
						lines.add(village.need());
						lines.addAll(village.notes());
					}
				}
			}
			case TRUST -> {
				if (reputation == null) lines.add(Component.translatable(TEXT + "trust.unknown"));
				else {
					lines.add(Component.translatable("screen.village-quest.reputation.score", reputation.score(), reputation.maxScore()));
					lines.add(Component.translatable(reputation.trusted() ? "screen.village-quest.reputation.trusted"
						: "screen.village-quest.reputation.not_trusted"));
				}
			}
			case CHARTERS -> {
				lines.add(Component.translatable(TEXT + (data.guildMember() ? "guild.member" : "guild.none")));
				lines.addAll(data.guild());
			}
			case GUIDE -> {
				for (int index = 1; index <= 3; index++) lines.add(Component.translatable(TEXT + "guide." + index));
			}
			case GUILD_PATH -> {
				lines.add(data.guildPathHint());
				for (Payloads.GuildPathNodeData node : data.guildPath())
					lines.add(Component.literal(node.name().getString() + " - " + GuildPathScreen.tier(node.tier()).getString()));
			}
			// Covers the overview and any section id not named above.
			default -> {
				lines.add(Component.translatable(TEXT + "day", data.day()));
				lines.add(Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())));
				lines.add(Component.translatable(TEXT + "completed", data.dailyCompleted(), data.weeklyCompleted(), data.storyCompleted()));
				lines.add(Component.translatable(TEXT + "villages", data.villagesKnown(), data.villagesTrusted()));
				lines.add(Component.translatable(TEXT + "routes", data.routesActive(), data.caravanTrips()));
				lines.add(Component.translatable(TEXT + "relics", data.relicsFound()));
				// Lists each running quest the tracker focus currently matches.
				for (JournalActiveQuest quest : quests)
					if (QuestTrackerFocus.current().matches(quest.entry().id(), quest.entry().title()))
						lines.add(Component.translatable(TEXT + "tracker.pinned", quest.entry().title()));
			}
		}
		return lines;
	}

	/** Pins the running quest after the pinned one on the tracker; after the last, none. */
	private void pinNext() {
		QuestTrackerFocus focus = QuestTrackerFocus.current();
		// Finds the first running quest the focus matches; if there is one it is toggled off and
		// the next toggled on, otherwise the first quest is toggled on. With three quests and the
		// second pinned, the second is unpinned and the third pinned; with the third pinned, next
		// reaches 3 and nothing new is pinned.
		int next = 0;
		while (next < quests.size() && !focus.matches(quests.get(next).entry().id(), quests.get(next).entry().title())) next++;
		if (next < quests.size()) focus.toggle(quests.get(next).entry().id(), quests.get(next++).entry().title());
		else next = 0;
		if (next < quests.size()) focus.toggle(quests.get(next).entry().id(), quests.get(next).entry().title());
	}

	private static void slot(List<Component> lines, String slot, boolean active, Component title, Component progress) {
		// A slot is skipped only when it is inactive and has no title; an active slot shows even
		// with an empty title, and its progress line only when that is non-empty.
		if (!active && title.getString().isEmpty()) return;
		lines.add(Component.translatable(TEXT + "slot." + slot, title));
		if (!progress.getString().isEmpty()) lines.add(progress);
	}

	@Override void closed() {
		// Sends action 3 so the server ends the journal session, then runs the base close.
		UiTestTour.send(new Payloads.JournalActionPayload(CLOSE));
		super.closed();
	}
}
