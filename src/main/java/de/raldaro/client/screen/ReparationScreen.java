/*
 * Shows the reputation view of one session in three tabs: standing, amends and resettlement
 * support. The state is the latest payload, the parent screen and the open tab. layout adds three
 * tab buttons, each enabled only while its tab is open, plus the open tab's own buttons; drawBody
 * draws that tab's lines or support rows. Tab clicks, pledges and deliveries are sent with the
 * session's UUID, while closing sends nothing and shows the parent again.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.reputation.ReputationViewService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The trust screen, with three tabs: the standing with the villages, the open amends case, and the
 * resettlement support offers, each with a pledge button (ReputationInteractionService: action 1);
 * the amends case has a button that delivers its aid (action 2).
 * A tab change asks the server for a fresh view of the session. Closing returns to the parent.
 */
public final class ReparationScreen extends PanelScreen {
	/**
	 * Tab numbers match the order of the keys in layout and the page number sent in PagePayload.
	 */
	private static final int STANDING = 0, AMENDS = 1, RESETTLEMENT = 2;
	private static final int ACCEPT_SUPPORT = 1, DELIVER = 2;
	/**
	 * Height of a support row: text at 88 + i * 24, button at 84 + i * 24.
	 */
	private static final int ROW = 24;
	private final Screen parent;
	private ReputationPayloads.InteractionPayload data;
	/**
	 * Starts at 0, the standing tab.
	 */
	private int tab;

	public ReparationScreen(ReputationPayloads.InteractionPayload data, Screen parent) {
		super(Component.translatable("screen.village-quest.reputation.title"), 440, 290, "atlas");
		this.data = data;
		this.parent = parent;
	}

	public UUID session() {
		return data.session();
	}

	public Screen parent() {
		return parent;
	}

	/** A newer view; a tab that closed falls back to the standing. */
	public void update(ReputationPayloads.InteractionPayload view) {
		data = view;
		// If the amends or resettlement tab closed in the new view, the screen falls back to
		// standing.
		if (!open(tab)) tab = STANDING;
	}

	/** Opens a tab (0 standing, 1 amends, 2 resettlement) without asking the server. */
	public void selectTourTab(int tab) {
		// Out-of-range numbers are clamped, so 5 opens resettlement; whether the tab is open is
		// not checked here.
		this.tab = Math.clamp(tab, STANDING, RESETTLEMENT);
	}

	private boolean open(int candidate) {
		// && binds tighter than ||, so standing is always open, and the other two follow the
		// payload's flags.
		return candidate == STANDING || candidate == AMENDS && data.amends() || candidate == RESETTLEMENT && data.resettlement();
	}

	@Override void layout() {
		String[] keys = {"standing", "amends", "resettlement"};
		for (int index = 0; index < keys.length; index++) {
			// The lambda needs an effectively final copy of the loop index.
			int page = index;
			// Tabs sit at x 16, 152 and 288, each 132 wide, and a closed tab's button is disabled.
			panel.button(16 + index * 136, 56, 132, 18, Component.translatable("screen.village-quest.reputation.tab." + keys[index]),
				open(index), tab == index, () -> {
					tab = page;
					// The tab switches locally at once, then the server is asked for that page.
					UiTestTour.send(new ReputationPayloads.PagePayload(data.session(), page));
				});
		}
		// Deliver appears only on the amends tab with an active case, and sends that case's id.
		if (tab == AMENDS && data.view().active() != null)
			panel.button(panel.width - 116, 100, 96, 18, Component.translatable("screen.village-quest.reputation.deliver"),
				true, true, () -> UiTestTour.send(new ReputationPayloads.ActionPayload(data.session(), DELIVER, data.view().active().id())));
		// Only the resettlement tab gets support buttons.
		if (tab != RESETTLEMENT) return;
		// The cap of seven matches drawBody, so each drawn village has its button.
		for (int index = 0; index < Math.min(data.support().size(), 7); index++) {
			ReputationPayloads.SupportView offer = data.support().get(index);
			// Pledging is enabled only for an offer that is offered and neither accepted nor
			// completed.
			panel.button(panel.width - 116, 82 + index * ROW + 2, 96, 18, Component.translatable("screen.village-quest.reputation.support"),
				offer.offered() && !offer.accepted() && !offer.completed(), true,
				() -> UiTestTour.send(new ReputationPayloads.ActionPayload(data.session(), ACCEPT_SUPPORT, offer.id())));
		}
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		ReputationViewService.View view = data.view();
		panel.text(g, font, Component.translatable("screen.village-quest.reputation.score", view.score(), view.maxScore()), 20, 42,
			200, PlainPanel.MUTED);
		if (!data.status().isEmpty())
			panel.text(g, font, Component.translatable(data.status()), 220, 42, 200, PlainPanel.MUTED);
		// The paper runs 194 high, from 80 to 274.
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 80, panel.width - 32, panel.height - 96);
		if (tab == STANDING) panel.lines(g, font, standing(view), 24, 86, 390, PlainPanel.INK, 18);
		else if (tab == AMENDS) panel.lines(g, font, amends(view.active()), 24, 86, 390, PlainPanel.INK, 18);
		else {
			for (int index = 0; index < Math.min(data.support().size(), 7); index++) {
				ReputationPayloads.SupportView offer = data.support().get(index);
				// Completed offers are drawn in the GOOD colour.
				panel.text(g, font, village(offer.village().anchorX(), offer.village().anchorZ()), 24, 88 + index * ROW, 280,
					offer.completed() ? PlainPanel.GOOD : PlainPanel.INK);
			}
		}
	}

	private static Component village(int x, int z) {
		return Component.translatable("screen.village-quest.reputation.village", x, z);
	}

	private static List<Component> standing(ReputationViewService.View view) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable(view.trusted() ? "screen.village-quest.reputation.trusted"
			: "screen.village-quest.reputation.not_trusted"));
		if (!view.servicesOpen()) lines.add(Component.translatable("screen.village-quest.reputation.services_closed"));
		for (ReputationViewService.VillageView village : view.villages())
			lines.add(Component.literal(village(village.village().anchorX(), village.village().anchorZ()).getString() + ": "
				+ village.trust() + (village.harmed() ? " !" : "")));
		return lines;
	}

	private static List<Component> amends(ReputationViewService.CaseView active) {
		if (active == null) return List.of(Component.translatable("screen.village-quest.reputation.no_case"));
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable("screen.village-quest.reputation.case", active.stage(), active.paid(), active.owed(),
			active.ticks() / 20));
		for (ReputationViewService.AidView aid : active.aid())
			lines.add(Component.translatable("screen.village-quest.reputation.aid", aid.amount(), aid.required(), aid.reward()));
		return lines;
	}

	@Override void closed() {
		// The parent screen is shown again; super.closed is not called, so nothing else runs on
		// close.
		minecraft.gui.setScreen(parent);
	}
}
