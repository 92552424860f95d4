/*
 * Shows one regional dispatch session: the carried delivery and up to five offers. layout and
 * drawBody share the cap of five and the 30-pixel rows. An activeOffer of 0 means nothing is
 * carried. Deliver and give-up are always laid out but enabled only while carrying, and take is
 * disabled while carrying or when the desk is not accepting. Each button sends the session, an
 * offer id and an action code.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.VillageNetworkPayloads;

import net.minecraft.network.chat.Component;

/**
 * The regional dispatch desk: the carried delivery with its deliver and give-up buttons, and the
 * offers with a take button each (RegionalDispatchService: 1 take, 2 deliver, 3 close, 4 give up).
 */
public final class RegionalDispatchScreen extends PanelScreen {
	/**
	 * Action codes sent with each payload, in the numbering the class comment gives.
	 */
	private static final int TAKE = 1, DELIVER = 2, CLOSE = 3, GIVE_UP = 4;
	/**
	 * Row height of an offer: row i starts at 124 + i * 30, and its card is 28 high.
	 */
	private static final int ROW = 30;
	private VillageNetworkPayloads.RegionalDispatchPayload data;

	public RegionalDispatchScreen(VillageNetworkPayloads.RegionalDispatchPayload data) {
		super(Component.translatable("screen.village-quest.dispatch.title"), 440, 290, "atlas");
		this.data = data;
	}

	public int session() {
		return data.session();
	}

	/**
	 * There is no tab or selection state, so the new view simply replaces the old one.
	 */
	public void update(VillageNetworkPayloads.RegionalDispatchPayload view) {
		data = view;
	}

	private void send(int offer, int action) {
		UiTestTour.send(new VillageNetworkPayloads.RegionalDispatchActionPayload(data.session(), offer, action));
	}

	@Override void layout() {
		// An activeOffer of 0 means no delivery is carried.
		boolean carrying = data.activeOffer() != 0;
		// Deliver also needs the server's deliverable flag. Both buttons send the carried offer's
		// id.
		panel.button(panel.width - 216, 92, 96, 18, Component.translatable("screen.village-quest.dispatch.deliver"),
			carrying && data.deliverable(), true, () -> send(data.activeOffer(), DELIVER));
		panel.button(panel.width - 116, 92, 96, 18, Component.translatable("screen.village-quest.dispatch.give_up"),
			carrying, false, () -> send(data.activeOffer(), GIVE_UP));
		// The cap of five matches drawBody. Row i's take button sits at 124 + 30i + 5, so row 4
		// gives 249.
		for (int index = 0; index < Math.min(data.offers().size(), 5); index++) {
			VillageNetworkPayloads.RegionalDispatchOfferData offer = data.offers().get(index);
			panel.button(panel.width - 116, 124 + index * ROW + 5, 96, 18, Component.translatable("screen.village-quest.dispatch.take"),
				!carrying && data.accepting(), false, () -> send(offer.id(), TAKE));
		}
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, data.village(), 20, 42, 400, PlainPanel.MUTED);
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 56, panel.width - 32, 60);
		panel.text(g, font, data.status(), 24, 62, 390, PlainPanel.INK);
		panel.text(g, font, data.route(), 24, 76, 390, PlainPanel.MUTED);
		// The cargo icon is drawn only when the stack is not empty; the count line is always
		// drawn.
		if (!data.cargo().isEmpty()) g.renderItem(data.cargo(), panel.x + 24, panel.y + 92);
		panel.text(g, font, Component.literal(data.cargoCount() + " / " + data.capacity()), 46, 96, 150, PlainPanel.INK);
		for (int index = 0; index < Math.min(data.offers().size(), 5); index++) {
			VillageNetworkPayloads.RegionalDispatchOfferData offer = data.offers().get(index);
			int rowY = 124 + index * ROW;
			// The card of the carried offer is highlighted.
			VillageUiTheme.drawCard(g, panel.x + 16, panel.y + rowY, panel.width - 32, ROW - 2, false, offer.id() == data.activeOffer());
			g.renderItem(offer.item(), panel.x + 22, panel.y + rowY + 6);
			panel.text(g, font, Component.literal(offer.amount() + " × " + offer.item().getHoverName().getString() + " - "
				+ offer.village().getString()), 44, rowY + 4, 250, PlainPanel.INK);
			panel.text(g, font, Component.translatable("screen.village-quest.dispatch.reward", CurrencyService.formatBalance(offer.reward()),
				offer.support()), 44, rowY + 16, 250, PlainPanel.MUTED);
		}
	}

	/** Tells the server the desk closed. */
	@Override void closed() {
		// CLOSE names no offer, so 0 is sent as the offer id.
		send(0, CLOSE);
		super.closed();
	}
}
