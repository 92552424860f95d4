package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.VillageNetworkPayloads;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The notice journey at a board: the village, the stage's title and text, and the buttons
 * NoticeJourneyLayout lays out for the stage. Positive codes go to the server; of the screen's
 * own controls, the requests button asks for the board, the trust button for the trust screen.
 */
public final class NoticeJourneyScreen extends CompatScreen {
	/** Any action outside the board's intro actions (3..6) just asks for the board view. */
	private static final int SHOW_BOARD = 0;
	private VillageNetworkPayloads.NoticeJourneyPayload data;

	public NoticeJourneyScreen(VillageNetworkPayloads.NoticeJourneyPayload data) {
		super(data.title());
		this.data = data;
	}

	public BlockPos board() {
		return data.board();
	}

	public void update(VillageNetworkPayloads.NoticeJourneyPayload view) {
		data = view;
	}

	private int left() {
		return (width - NoticeJourneyLayout.WIDTH) / 2;
	}

	private int top() {
		return (height - NoticeJourneyLayout.HEIGHT) / 2;
	}

	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		VillageUiTheme.drawScreenShade(g, width, height);
		int w = NoticeJourneyLayout.WIDTH, h = NoticeJourneyLayout.HEIGHT;
		int mx = responsiveMouseX(mouseX, w, h) - left();
		int my = responsiveMouseY(mouseY, w, h) - top();
		float scale = beginResponsivePanel(g, w, h);
		try {
			int x = left(), y = top();
			VillageUiTheme.drawPanelShadow(g, x, y, w, h);
			VillageUiTheme.drawBoard(g, x, y, w, h);
			VillageUiTheme.drawTitle(g, font, data.title().getString(), "quests", x + 80, y + 8, w - 160);
			KingdomUiAssets.closeButton(g, x, y, w, h, KingdomUiAssets.closeBounds(x, y, w, h).contains(mx + x, my + y));
			VillageUiTheme.drawPaper(g, x + 36, y + 46, 488, 180);
			VillageUiTheme.drawStringScaled(g, font, data.village().getString(), x + 44, y + 52, PlainPanel.MUTED, 1.0f);
			int lineY = y + 68;
			for (Component line : data.lines()) {
				int count = Math.max(1, VillageUiTheme.wrapScaledLines(font, line.getString(), 470, 0.9f).size());
				VillageUiTheme.drawWrappedScaled(g, font, line.getString(), x + 44, lineY, 470, PlainPanel.INK, 0.9f, count);
				lineY += count * 9 + 3;
				if (lineY > y + 210) break;
			}
			for (NoticeJourneyLayout.Button button : NoticeJourneyLayout.buttons(data.stage(), data.requests()))
				VillageUiTheme.drawButton(g, font, x + button.x(), y + button.y(), button.width(), button.height(),
					Component.translatable(button.key()).getString(), true, button.contains(mx, my), button.primary());
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1) return false;
		int w = NoticeJourneyLayout.WIDTH, h = NoticeJourneyLayout.HEIGHT;
		int mx = responsiveMouseX(click.x(), w, h);
		int my = responsiveMouseY(click.y(), w, h);
		if (KingdomUiAssets.closeBounds(left(), top(), w, h).contains(mx, my)) {
			onClose();
			return true;
		}
		for (NoticeJourneyLayout.Button button : NoticeJourneyLayout.buttons(data.stage(), data.requests())) {
			if (!button.contains(mx - left(), my - top())) continue;
			act(button.action());
			return true;
		}
		return false;
	}

	private void act(int action) {
		switch (action) {
			case NoticeJourneyLayout.CLOSE -> onClose();
			case NoticeJourneyLayout.QUESTMASTER -> UiTestTour.send(new Payloads.QuestMasterSessionPayload(0, true));
			case NoticeJourneyLayout.TRUST -> UiTestTour.send(new ReputationPayloads.OpenPayload());
			case NoticeJourneyLayout.REQUESTS -> UiTestTour.send(new VillageNetworkPayloads.NoticeBoardActionPayload(data.board(), null,
				SHOW_BOARD, 0));
			default -> UiTestTour.send(new VillageNetworkPayloads.NoticeJourneyActionPayload(data.board(), action));
		}
	}

	@Override public boolean isPauseScreen() { return false; }

	@Override public void onClose() {
		if (UiTestTour.active()) UiTestTour.closed();
		else super.onClose();
	}
}
