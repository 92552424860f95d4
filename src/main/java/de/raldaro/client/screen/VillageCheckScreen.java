/*
 * Shows a read-only diagnosis of a village's building markers: a scrollable marker list on the
 * left and, for the selected marker, its village, position, status and per-check results on the
 * right. Data comes as a VillageCheckPayload at construction and can be replaced through
 * updateData, which keeps the selection on the same block position. Tooltips are collected into a
 * KingdomUiHints instance during render, cleared at the start of each frame and drawn last. Clicks
 * select list rows or close the screen, and the mouse wheel scrolls the list one marker at a time.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.KingdomUiHints;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.network.VillageCheckPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Diagnosis screen listing village building markers and their check results. */
public final class VillageCheckScreen extends CompatScreen {
	/**
	 * Collects tooltip requests during one render pass; it is cleared at the start and drawn at
	 * the end so tooltips sit on top.
	 */
	private final KingdomUiHints hints = new KingdomUiHints();
	private static final int W = 416;
	private static final int H = 330;
	private static final int INK = 0xff3e2918;
	private static final int MUTED = 0xff80694f;
	/**
	 * Prefix of every translation key used by this screen.
	 */
	private static final String TEXT = "screen.village-quest.building.";
	private VillageCheckPayload data;
	/**
	 * Index into data.markers() of the marker shown on the right; it is only read when the list is
	 * not empty.
	 */
	private int selected;
	/**
	 * Index of the first marker shown in the list, kept within 0..max(0, markers -
	 * VISIBLE_MARKERS).
	 */
	private int listScroll;
	private static final int VISIBLE_MARKERS = 8;

	public VillageCheckScreen(VillageCheckPayload data) {
		super(Component.translatable(TEXT + "diagnosis"));
		this.data = data;
	}

	/**
	 * Ignores follow-up payloads for another session or dimension; initial payloads always replace
	 * the data.
	 */
	public void updateData(VillageCheckPayload view) {
		if (!view.initial() && (!view.session().equals(data.session())
			|| !view.dimension().equals(data.dimension())))
			return;
		// Remembers the selected marker's position so the selection follows it to its new index;
		// if the marker is gone, the selection falls back to 0.
		BlockPos at = data.markers().isEmpty() ? null : data.markers().get(selected).position();
		data = view;
		selected = 0;
		for (int index = 0; index < data.markers().size(); index++)
			if (data.markers().get(index).position().equals(at)) selected = index;
		// Clamps the scroll to the new list size; for example, 12 markers allow offsets 0..4.
		listScroll = Math.clamp(listScroll, 0, Math.max(0, data.markers().size() - VISIBLE_MARKERS));
	}

	@Override public boolean isPauseScreen() { return false; }

	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		VillageUiTheme.drawScreenShade(g, width, height);
		hints.clear();
		int mx = responsiveMouseX(mouseX, W, H);
		int my = responsiveMouseY(mouseY, W, H);
		float s = beginResponsivePanel(g, W, H);
		try {
			int l = (width - W) / 2;
			int t = (height - H) / 2;
			JournalV3Visuals.insetBoard(g, l, t, W, H);
			KingdomUiAssets.managementHeader(g, font, title.getString(), KingdomUiAssets.DetailIcon.FOUNDING, l, t, W);
			KingdomUiAssets.closeButton(g, l, t, W, H, KingdomUiAssets.closeBounds(l, t, W, H).contains(mx, my));
			long valid = data.markers().stream()
				.filter(entry -> entry.status() == BuildingScanner.Status.VALID).count();
			long missing = data.markers().stream()
				.filter(entry -> entry.status() == BuildingScanner.Status.INVALID).count();
			// The summary passes the total, valid and invalid counts plus the remainder with any
			// other status; 10 markers with 6 valid and 3 invalid leave 1.
			line(g, Component.translatable(TEXT + "diagnosis_summary",
				data.markers().size(), valid, missing,
				data.markers().size() - valid - missing).getString(), l + 34, t + 61, 348, INK);
			KingdomUiAssets.card(g, l + 28, t + 82, 116, 180, false);
			KingdomUiAssets.card(g, l + 152, t + 82, 236, 180, false);
			for (int index = listScroll; index < Math.min(data.markers().size(), listScroll + VISIBLE_MARKERS);
					index++) {
				var marker = data.markers().get(index);
				// Rows are 22 px apart, counted from the first visible marker.
				int y = t + 88 + (index - listScroll) * 22;
				KingdomUiAssets.icon(g, KingdomUiAssets.role(marker.role()), l + 30, y, 18);
				String label = Component.translatable(TEXT + "role."
					+ marker.role().name().toLowerCase(Locale.ROOT)).getString();
				VillageUiTheme.drawButton(g, font, l + 52, y, 80, 20, label,
					true, within(mx, my, l + 28, y, 112, 20), selected == index);
				// The hover area covers the icon and the button, 112 px from the card's left edge,
				// matching the click test.
				if (within(mx, my, l + 28, y, 112, 20))
					hints.setTooltipForNextFrame(font, List.of(
						Component.literal(marker.village()),
						Component.literal(label),
						Component.literal(marker.position().toShortString())), mx, my);
			}
			// The scrollbar works in pixels: content is markers × 22, the offset is listScroll ×
			// 22 and the maximum is (markers - 8) × 22.
			VillageUiTheme.drawScrollBar(g, l + 135, t + 88, 174, 174, data.markers().size() * 22,
				listScroll * 22, Math.max(0, (data.markers().size() - VISIBLE_MARKERS) * 22));
			if (!data.markers().isEmpty()) {
				var marker = data.markers().get(selected);
				line(g, marker.village(), l + 158, t + 91, 224, INK);
				line(g, marker.position().getX() + ", " + marker.position().getY() + ", "
					+ marker.position().getZ(), l + 158, t + 104, 224, MUTED);
				line(g, Component.translatable(TEXT + "status."
					+ marker.status().name().toLowerCase(Locale.ROOT)).getString(), l + 158, t + 117, 224, INK);
				for (int index = 0; index < marker.rows().size(); index++) {
					var row = marker.rows().get(index);
					// Check cards fill two columns: index % 2 picks the column, 115 px apart, and
					// index / 2 the row, 22 px apart, so index 3 lands at l + 272, t + 153.
					int x = l + 157 + (index % 2) * 115;
					int y = t + 131 + (index / 2) * 22;
					String key = row.check().name().toLowerCase(Locale.ROOT);
					KingdomUiAssets.card(g, x, y, 110, 20, row.passed());
					KingdomUiAssets.detailIcon(g, KingdomUiAssets.checkIcon(row.check()), x + 2, y + 2, 16);
					VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font,
						Component.translatable(TEXT + "check_short." + key).getString(), 146),
						x + 21, y + 3, INK, .6f);
					// Passed checks show '+' in green and failed ones '!' in red, followed by
					// found / required.
					VillageUiTheme.drawStringScaled(g, font, (row.passed() ? "+ " : "! ")
						+ row.found() + " / " + row.required(),
						x + 21, y + 12, row.passed() ? 0xff306c42 : 0xff9a3d32, .6f);
					// The tooltip adds the count still missing, clamped at zero when more than
					// required were found.
					if (within(mx, my, x, y, 110, 20))
						hints.setTooltipForNextFrame(font, List.of(
							Component.literal(BuildingScreen.checkHint(marker.role(), row.check())),
							Component.translatable(TEXT + "check_count", row.found(), row.required(),
								Math.max(0, row.required() - row.found()))), mx, my);
				}
				// An empty row list shows a checking message instead of results.
				if (marker.rows().isEmpty())
					VillageUiTheme.drawWrappedScaled(g, font, Component.translatable(TEXT + "checking").getString(),
						l + 158, t + 140, 224, MUTED, .8f, 4);
				// The station-conflict tooltip appears only for conflicting markers, over the
				// status line area.
				if (marker.conflict() && within(mx, my, l + 154, t + 114, 232, 17))
					hints.setTooltipForNextFrame(font, Component.translatable(TEXT + "station_conflict"), mx, my);
			}
			VillageUiTheme.drawPaper(g, l + 28, t + 270, 360, 18);
			VillageUiTheme.drawWrappedScaled(g, font,
				Component.translatable(TEXT + "diagnosis_hint").getString(),
				l + 32, t + 274, 352, MUTED, .65f, 2);
			hints.draw(g, font, l, t, W, H);
		} finally {
			endResponsivePanel(g, s);
		}
	}

	private void line(GuiGraphics g, String value, int x, int y, int w, int color) {
		// Text is drawn at 0.75 scale, so the ellipsis width is w / 0.75 unscaled pixels (224
		// becomes 298) to fill w after scaling.
		VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, value, (int) (w / .75f)), x, y, color, .75f);
	}

	/**
	 * Only clicks with button index 1 are handled; a hit on a visible list row selects that
	 * marker.
	 */
	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean wasDoubleClick) {
		if (click.button() != 1) return false;
		int l = (width - W) / 2;
		int t = (height - H) / 2;
		int mx = responsiveMouseX(click.x(), W, H);
		int my = responsiveMouseY(click.y(), W, H);
		if (KingdomUiAssets.closeBounds(l, t, W, H).contains(mx, my)) { onClose(); return true; }
		for (int index = listScroll; index < Math.min(data.markers().size(), listScroll + VISIBLE_MARKERS);
				index++)
			if (within(mx, my, l + 28, t + 88 + (index - listScroll) * 22, 112, 20))
			{ selected = index; return true; }
		return false;
	}

	@Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		int l = (width - W) / 2;
		int t = (height - H) / 2;
		int mx = responsiveMouseX(mouseX, W, H);
		int my = responsiveMouseY(mouseY, W, H);
		// Outside the marker list card, scrolling is left to the default handling.
		if (!within(mx, my, l + 28, t + 82, 116, 180)) return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
		// Moves one marker per event by the sign of the wheel delta; a positive delta scrolls
		// towards the top.
		listScroll = Math.clamp(listScroll - (int) Math.signum(vertical), 0,
			Math.max(0, data.markers().size() - VISIBLE_MARKERS));
		return true;
	}

	/**
	 * Half-open hit test: the right and bottom edges lie outside the rectangle.
	 */
	private static boolean within(int x, int y, int l, int t, int w, int h) {
		return x >= l && x < l + w && y >= t && y < t + h;
	}
}
