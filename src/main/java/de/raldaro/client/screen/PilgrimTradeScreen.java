/*
 * Shows one pilgrim session from the latest view the server sent, with a flag for the open tab.
 * Each frame PanelScreen calls layout and then drawBody, and both read the same data and flag, so
 * every drawn row has its button at the same height. The goods tab shows at most four trades, and
 * the contract tab shows only the first contract. Every button action goes through offer, which
 * sends the session and the offer's id. Closing sends a session payload with false before the
 * screen leaves.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A pilgrim's wares and contracts: the goods tab lists the trades with a buy button each, the
 * contract tab the contracts with their action; both send the offer's id with the session.
 */
public final class PilgrimTradeScreen extends PanelScreen {
	/** The pilgrim's session, name, the player's balance, ticks until the pilgrim moves on, trades and contracts. */
	public record PilgrimTradeData(int session, Component merchant, long balance, int remainingTicks,
			List<TradeView> trades, List<PilgrimContractView> contracts) {
		/**
		 * List.copyOf keeps later changes to the caller's lists out of this view, and it rejects a
		 * null list or a null element.
		 */
		public PilgrimTradeData {
			trades = List.copyOf(trades);
			contracts = List.copyOf(contracts);
		}

		/** The screen's data of a view the server sent. */
		public static PilgrimTradeData of(Payloads.PilgrimTradePayload view) {
			// Each good and each contract becomes one screen record, in the payload's order; the
			// record constructors copy the stacks.
			return new PilgrimTradeData(view.session(), view.merchant(), view.balance(), view.remainingTicks(),
				view.goods().stream().map(g -> new TradeView(g.id(), g.title(), g.description(), g.price(), g.stack())).toList(),
				view.contracts().stream().map(c -> new PilgrimContractView(c.id(), c.title(), c.status(), c.description(),
					c.objectives(), c.rewards(), c.action(), c.enabled(), c.preview())).toList());
		}
	}

	public record TradeView(String id, Component title, Component description, long price, ItemStack stack) {
		public TradeView {
			// The copy leaves the drawn stack independent of the one passed in; a null stack fails
			// here.
			stack = stack.copy();
		}
	}

	public record PilgrimContractView(String id, Component title, Component status, List<Component> description,
			List<Component> objectives, List<Component> rewards, Component actionLabel, boolean actionEnabled,
			ItemStack preview) {
		public PilgrimContractView {
			description = List.copyOf(description);
			objectives = List.copyOf(objectives);
			rewards = List.copyOf(rewards);
			// The preview may be empty, because drawContract checks isEmpty, but it may not be
			// null.
			preview = preview.copy();
		}
	}

	/**
	 * Height of a goods row: row i starts at 80 + i * 44, and its card is 40 high, which leaves a
	 * 4-pixel gap. For example, index 2 starts at 168.
	 */
	private static final int ROW = 44;
	private PilgrimTradeData data;
	/**
	 * False is the goods tab, so the screen opens on goods; update leaves this flag alone.
	 */
	private boolean contract;

	public PilgrimTradeScreen(PilgrimTradeData data) {
		super(data.merchant(), 440, 290, "special");
		this.data = data;
	}

	public int session() {
		return data.session();
	}

	/** A newer view of the same session; the open tab stays. */
	public void update(PilgrimTradeData data) {
		this.data = data;
	}

	/** Shows the contract tab (true) or the goods tab. */
	public void selectTourContract(boolean contract) {
		this.contract = contract;
	}

	private void offer(String id) {
		// Buying and contract actions send the same payload type; only the id differs.
		UiTestTour.send(new Payloads.PilgrimTradeActionPayload(data.session(), id));
	}

	@Override void layout() {
		// Both tab buttons are always enabled, and the open tab is highlighted. A click only flips
		// the flag; the next layout, before the next draw or click, builds the other tab's
		// buttons.
		panel.button(16, 56, 120, 18, Component.translatable("screen.village-quest.pilgrim.goods"), true, !contract,
			() -> contract = false);
		panel.button(140, 56, 120, 18, Component.translatable("screen.village-quest.pilgrim.contracts"), true, contract,
			() -> contract = true);
		if (contract) {
			// Only the first contract gets an action button, placed at (440 - 176, 290 - 32) =
			// (264, 258), below the paper. Whether it is enabled is the server's choice.
			if (!data.contracts().isEmpty()) {
				PilgrimContractView view = data.contracts().getFirst();
				panel.button(panel.width - 176, panel.height - 32, 156, 18, view.actionLabel(), view.actionEnabled(), true,
					() -> offer(view.id()));
			}
			// Returning here keeps the buy buttons off the contract tab.
			return;
		}
		// The cap of four matches drawBody, so a trade past the fourth is neither drawn nor
		// buyable.
		for (int index = 0; index < Math.min(data.trades().size(), 4); index++) {
			TradeView trade = data.trades().get(index);
			// The button sits 13 below its row's top, so index 1 gives 80 + 44 + 13 = 137. It is
			// enabled only when the price is at most the balance: a price of 50 against a balance
			// of 49 disables it.
			panel.button(panel.width - 116, 80 + index * ROW + 13, 96, 18, Component.translatable("screen.village-quest.pilgrim.buy"),
				trade.price() <= data.balance(), true, () -> offer(trade.id()));
		}
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())),
			20, 42, 200, PlainPanel.MUTED);
		// A negative tick count is raised to 0, then divided by 20 ticks per second, rounding
		// down: 130 ticks shows 6.
		panel.text(g, font, Component.translatable("screen.village-quest.pilgrim.leaves", Math.max(0, data.remainingTicks()) / 20),
			240, 42, 180, PlainPanel.MUTED);
		if (contract) drawContract(g);
		else {
			for (int index = 0; index < Math.min(data.trades().size(), 4); index++) {
				TradeView trade = data.trades().get(index);
				int rowY = 80 + index * ROW;
				// The theme calls take window coordinates, so panel.x and panel.y are added here,
				// while panel.text takes offsets.
				VillageUiTheme.drawCard(g, panel.x + 16, panel.y + rowY, panel.width - 32, ROW - 4, false, false);
				g.renderItem(trade.stack(), panel.x + 22, panel.y + rowY + 12);
				panel.text(g, font, trade.title(), 44, rowY + 5, 260, PlainPanel.INK);
				panel.lines(g, font, List.of(trade.description()), 44, rowY + 17, 260, PlainPanel.MUTED, 2);
				// The price sits in the buy button's column, 3 below the row top, above the
				// button.
				panel.text(g, font, CurrencyService.formatBalance(trade.price()), panel.width - 116, rowY + 3, 96, PlainPanel.MUTED);
			}
		}
	}

	private void drawContract(GuiGraphics g) {
		// The paper runs from 80 to 80 + 172 = 252, so the action button at 258 falls below it.
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 80, panel.width - 32, panel.height - 118);
		if (data.contracts().isEmpty()) {
			panel.text(g, font, Component.translatable("screen.village-quest.pilgrim.no_contract"), 24, 88, 380, PlainPanel.MUTED);
			return;
		}
		PilgrimContractView view = data.contracts().getFirst();
		if (!view.preview().isEmpty()) g.renderItem(view.preview(), panel.x + 24, panel.y + 86);
		panel.text(g, font, view.title(), 46, 86, 360, PlainPanel.INK);
		panel.text(g, font, view.status(), 46, 98, 360, PlainPanel.MUTED);
		// Description, objectives and rewards form one block, capped at 10 wrapped lines, so the
		// rewards are cut first.
		List<Component> body = new ArrayList<>(view.description());
		body.addAll(view.objectives());
		body.addAll(view.rewards());
		panel.lines(g, font, body, 24, 114, 390, PlainPanel.INK, 10);
	}

	/** Tells the server the session closed. */
	@Override void closed() {
		// This runs only outside the tour, because onClose routes here. The server is told before
		// the screen leaves.
		UiTestTour.send(new Payloads.PilgrimTradeSessionPayload(data.session(), false));
		super.closed();
	}
}
