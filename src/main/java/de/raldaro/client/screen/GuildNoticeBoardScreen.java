/*
 * Shows a village's notice board: a header with the village and bond level, the intro text, and up
 * to five request rows drawn as cards with icon, title, progress and reward. Every button goes
 * through send, which tags the action with the board position and the intro's token. The intro's
 * active request decides the row buttons: that row can be delivered or cancelled, and the other
 * rows can only be accepted while no request is active.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.VillageNetworkPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * A village notice board: the village, the player's bond there and its requests. The intro
 * request in progress can be delivered or given up, the others taken; a lost contact can be
 * replaced. Intro actions carry the board's token (VillageBondService: 3 accept, 4 cancel, 5
 * deliver, 6 replace).
 */
public final class GuildNoticeBoardScreen extends PanelScreen {
	private static final int ACCEPT = 3, CANCEL = 4, DELIVER = 5, REPLACE = 6;
	private static final int ROW = 34;
	private VillageNetworkPayloads.NoticeBoardPayload data;

	public GuildNoticeBoardScreen(VillageNetworkPayloads.NoticeBoardPayload data) {
		super(Component.translatable("screen.village-quest.notice_board.title"), 440, 290, "quests");
		this.data = data;
	}

	public BlockPos board() {
		return data.board();
	}

	public void update(VillageNetworkPayloads.NoticeBoardPayload view) {
		data = view;
	}

	private void send(int action, int request) {
		// With no intro the token is null; the request argument is 0 for actions that name no
		// request, such as replace.
		VillageNetworkPayloads.IntroToken token = data.intro() == null ? null : data.intro().token();
		UiTestTour.send(new VillageNetworkPayloads.NoticeBoardActionPayload(data.board(), token, action, request));
	}

	@Override void layout() {
		VillageNetworkPayloads.IntroBoardData intro = data.intro();
		if (intro != null && intro.replacement())
			panel.button(panel.width - 176, 76, 156, 18, Component.translatable("screen.village-quest.notice_board.replace"), true, true,
				() -> send(REPLACE, 0));
		// -1 when there is no intro; the accept buttons below are enabled only while this stays
		// negative.
		int active = intro == null ? -1 : intro.active();
		for (int index = 0; index < Math.min(data.offers().size(), 5); index++) {
			VillageNetworkPayloads.NoticeBoardOfferData offer = data.offers().get(index);
			// Buttons sit 8 px below the top of their card as drawBody places it: the third row
			// (index 2) has its card at 168 and its buttons at 176.
			int rowY = 100 + index * ROW + 8;
			if (offer.request() == active) {
				// Delivery is enabled only once the offer reports ready; the cancel beside it is
				// always enabled.
				panel.button(panel.width - 216, rowY, 96, 18, Component.translatable("screen.village-quest.notice_board.deliver"),
					offer.ready(), true, () -> send(DELIVER, offer.request()));
				panel.button(panel.width - 116, rowY, 96, 18, Component.translatable("screen.village-quest.notice_board.cancel"),
					true, false, () -> send(CANCEL, offer.request()));
			} else {
				panel.button(panel.width - 116, rowY, 96, 18, Component.translatable("screen.village-quest.notice_board.accept"),
					active < 0, true, () -> send(ACCEPT, offer.request()));
			}
		}
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, Component.literal(data.village().getString() + " - " + data.level().label().getString()), 20, 42, 400,
			PlainPanel.MUTED);
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 56, panel.width - 32, 40);
		if (data.intro() != null) panel.lines(g, font, java.util.List.of(data.intro().detail()), 24, 62, 220, PlainPanel.INK, 3);
		if (data.offers().isEmpty())
			panel.text(g, font, Component.translatable("screen.village-quest.notice_board.empty"), 20, 106, 400, 0xFFF1D8A2);
		for (int index = 0; index < Math.min(data.offers().size(), 5); index++) {
			VillageNetworkPayloads.NoticeBoardOfferData offer = data.offers().get(index);
			int rowY = 100 + index * ROW;
			VillageUiTheme.drawCard(g, panel.x + 16, panel.y + rowY, panel.width - 32, ROW - 2, false, offer.primaryNeed());
			if (!offer.icon().isEmpty()) g.renderItem(offer.icon(), panel.x + 22, panel.y + rowY + 8);
			panel.text(g, font, offer.title(), 44, rowY + 5, 190, PlainPanel.INK);
			// A negative reward adds nothing after the progress, so the row reads just amount /
			// target.
			Component reward = offer.reward() < 0 ? Component.empty() : CurrencyService.formatBalance(offer.reward());
			panel.text(g, font, Component.literal(offer.amount() + " / " + offer.target() + "  " + reward.getString()), 44, rowY + 18,
				190, PlainPanel.MUTED);
		}
	}
}
