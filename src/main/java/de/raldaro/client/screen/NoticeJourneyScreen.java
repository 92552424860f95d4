package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.VillageNetworkPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The notice journey at a board: the village, the stage's title and text, and the buttons
 * NoticeJourneyLayout lays out for the stage. Positive codes go to the server; of the screen's
 * own controls, the requests button asks for the board, the trust button for the trust screen.
 */
public final class NoticeJourneyScreen extends PanelScreen {
	/** Any action outside the board's intro actions (3..6) just asks for the board view. */
	private static final int SHOW_BOARD = 0;
	private VillageNetworkPayloads.NoticeJourneyPayload data;

	public NoticeJourneyScreen(VillageNetworkPayloads.NoticeJourneyPayload data) {
		// The title comes from the payload, so each stage sets its own.
		super(data.title(), NoticeJourneyLayout.WIDTH, NoticeJourneyLayout.HEIGHT, "quests");
		this.data = data;
	}

	public BlockPos board() {
		return data.board();
	}

	public void update(VillageNetworkPayloads.NoticeJourneyPayload view) {
		data = view;
	}

	@Override void layout() {
		// Every button is enabled. The layout alone decides which appear for the stage and
		// requests.
		for (NoticeJourneyLayout.Button button : NoticeJourneyLayout.buttons(data.stage(), data.requests()))
			panel.button(button.x(), button.y(), button.width(), button.height(), Component.translatable(button.key()), true,
				button.primary(), () -> act(button.action()));
	}

	/** The plain frame with the stage's title, set a little lower. */
	@Override void drawFrame(GuiGraphics g, int mx, int my) {
		int x = panel.x, y = panel.y, w = panel.width, h = panel.height;
		VillageUiTheme.drawPanelShadow(g, x, y, w, h);
		VillageUiTheme.drawBoard(g, x, y, w, h);
		// The title is inset 80 px on each side, which keeps it clear of the close button.
		VillageUiTheme.drawTitle(g, font, data.title().getString(), "quests", x + 80, y + 8, w - 160);
		KingdomUiAssets.closeButton(g, x, y, w, h, panel.closeContains(mx, my));
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		int x = panel.x, y = panel.y;
		VillageUiTheme.drawPaper(g, x + 36, y + 46, 488, 180);
		VillageUiTheme.drawStringScaled(g, font, data.village().getString(), x + 44, y + 52, PlainPanel.MUTED, 1.0f);
		int lineY = y + 68;
		for (Component line : data.lines()) {
			// At least one line is counted, so an empty entry still advances the cursor.
			int count = Math.max(1, VillageUiTheme.wrapScaledLines(font, line.getString(), 470, 0.9f).size());
			VillageUiTheme.drawWrappedScaled(g, font, line.getString(), x + 44, lineY, 470, PlainPanel.INK, 0.9f, count);
			// Each wrapped line takes 9 px, plus 3 px between entries. An entry wrapped to two
			// lines advances 21 px.
			lineY += count * 9 + 3;
			// The entry that passes the limit is still drawn whole. Only the entries after it are
			// dropped.
			if (lineY > y + 210) break;
		}
	}

	private void act(int action) {
		switch (action) {
			// The screen's own controls are handled here. Every other code goes to the server as a
			// journey action.
			case NoticeJourneyLayout.CLOSE -> onClose();
			case NoticeJourneyLayout.QUESTMASTER -> UiTestTour.send(new Payloads.QuestMasterSessionPayload(0, true));
			case NoticeJourneyLayout.TRUST -> UiTestTour.send(new ReputationPayloads.OpenPayload());
			// A null token and action 0 lie outside the intro actions, so the server only answers
			// with the board view.
			case NoticeJourneyLayout.REQUESTS -> UiTestTour.send(new VillageNetworkPayloads.NoticeBoardActionPayload(data.board(), null,
				SHOW_BOARD, 0));
			default -> UiTestTour.send(new VillageNetworkPayloads.NoticeJourneyActionPayload(data.board(), action));
		}
	}
}
