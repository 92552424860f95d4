/*
 * Builds the button layout of the notice journey screen for a given stage, with an optional
 * requests tab. The top row holds one full-width action, or two half-width ones at stage 3. A
 * footer row places the tab and navigation buttons left to right with 5-pixel gaps.
 */
package de.raldaro.client.screen;

import java.util.ArrayList;
import java.util.List;

final class NoticeJourneyLayout {
	static final int WIDTH = 560, HEIGHT = 315;
	/**
	 * Screen-level actions use negative codes so they cannot clash with the positive stage
	 * actions.
	 */
	static final int CLOSE = -1, TRUST = -2, REQUESTS = -3, QUESTMASTER = -4;
	record Button(int x, int y, int width, int height, String key, int action, boolean primary) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + width && my >= y && my < y + height;
		}
	}
	static List<Button> buttons(int stage, boolean requests) {
		ArrayList<Button> result = new ArrayList<>();
		ArrayList<Button> footer = new ArrayList<>();
		if (stage == 3) {
			result.add(new Button(36, 233, 240, 22, "screen.village-quest.notice_journey.reserve", 2, true));
			result.add(new Button(284, 233, 240, 22, "screen.village-quest.notice_journey.share", 3, true));
		} else {
			String key; int action;
			switch (stage) {
				case 1 -> { key = "screen.village-quest.notice_journey.accept"; action = 1; }
				case 4 -> { key = "screen.village-quest.notice_journey.deliver"; action = 4; }
				case 6 -> { key = "screen.village-quest.notice_journey.resume"; action = 6; }
				case 8 -> { key = "screen.village-quest.notice_journey.questmaster"; action = QUESTMASTER; }
				case 11 -> { key = "screen.village-quest.afterstory.accept"; action = 8; }
				case 13 -> { key = "screen.village-quest.afterstory.deliver"; action = 9; }
				default -> { key = "screen.village-quest.notice_journey.refresh"; action = 5; }
			}
			// Only the refresh fallback is drawn as non-primary.
			boolean primary = action != 5;
			result.add(new Button(36, stage == 8 ? 195 : 233, 488, 22, key, action, primary));
		}
		// Footer buttons start without geometry; the loop below assigns their position and width.
		if (requests) footer.add(new Button(0, 0, 0, 0,
			"screen.village-quest.notice_journey.requests", REQUESTS, false));
		footer.add(new Button(0, 0, 0, 0, "screen.village-quest.dispatch.tab", 7, false));
		footer.add(new Button(0, 0, 0, 0, "screen.village-quest.reputation.title", TRUST, false));
		footer.add(new Button(0, 0, 0, 0, "screen.village-quest.notice_board.close", CLOSE, false));
		int gap = 5;
		// With requests, 132+147+98+96 plus three 5-pixel gaps is 488, the width of the top
		// button; without requests, 228+124+124 plus two gaps is 486.
		int[] widths = requests
			? new int[] {132, 147, 98, 96}
			: new int[] {228, 124, 124};
		int x = 36;
		for (int i = 0; i < footer.size(); i++) {
			Button button = footer.get(i);
			result.add(new Button(x, 257, widths[i], 18, button.key(), button.action(), button.primary()));
			x += widths[i] + gap;
		}
		return List.copyOf(result);
	}
}
