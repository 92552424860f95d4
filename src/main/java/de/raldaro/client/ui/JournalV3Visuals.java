/*
 * Stateless drawing helpers for the journal screens: sprites, parchment panels, headings, buttons,
 * framed artwork and section bars, built from solid GuiGraphics fills and VillageUiTheme blits.
 * The larger pieces are composed from the smaller ones. title draws titlePlate, sprite and
 * heading; insetBoard draws paper and ornaments; and section can place a sprite beside its
 * heading.
 */
package de.raldaro.client.ui;

import de.raldaro.client.compat.GuiGraphics;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;

public final class JournalV3Visuals {
	private JournalV3Visuals() {
	}

	private static Identifier texture(String name) {
		return Identifier.fromNamespaceAndPath("village-quest", "textures/gui/ui/v3/" + name + ".png");
	}

	public static void sprite(GuiGraphics g, String name, int x, int y, int w, int h) {
		// Four names are drawn as stall or map-marker art and return before the icon switch below
		// is consulted.
		if ("market".equals(name)) {
			KingdomUiAssets.detailIcon(g, KingdomUiAssets.DetailIcon.STALL_GREEN, x, y, Math.min(w, h));
			return;
		}
		if ("wayshrine".equals(name)) {
			VillageUiTheme.blitScaled(g, VillageUiTheme.marker("shrine"), x, y, w, h, 48, 48);
			return;
		}
		if ("danger".equals(name)) {
			VillageUiTheme.blitScaled(g, VillageUiTheme.marker("danger"), x, y, w, h, 48, 48);
			return;
		}
		if ("caravan".equals(name)) {
			VillageUiTheme.blitScaled(g, VillageUiTheme.marker("caravan"), x, y, w, h, 48, 48);
			return;
		}
		// These names map to the theme's 32x32 icons, some under another name, such as "dispatch"
		// drawn as "story".
		var legacy = switch (name) {
			case "special", "atlas", "guide", "quests" -> name;
			case "dispatch" -> "story";
			case "wayshrine" -> "atlas";
			case "guildpath" -> "guide";
			default -> null;
		};
		if (legacy != null) {
			VillageUiTheme.blitScaled(g, VillageUiTheme.icon(legacy), x, y, w, h, 32, 32);
			return;
		}
		// Any other name loads its own texture, assumed 40x40, except "banner", which is 40x64.
		int sourceWidth = 40;
		int sourceHeight = "banner".equals(name) ? 64 : 40;
		VillageUiTheme.blitScaled(g, texture(name), x, y, w, h, sourceWidth, sourceHeight);
	}

	public static void paper(GuiGraphics g, int x, int y, int w, int h) {
		// The card texture's 46x46 interior region is stretched over the panel, then the edges get
		// lighter top and left lines and darker bottom and right lines.
		VillageUiTheme.blitRegionScaled(g, VillageUiTheme.control("card"), x, y, w, h, 9, 9, 46, 46, 64, 64);
		g.fill(x, y, x + w, y + 1, 0xFFEAC477);
		g.fill(x, y + 1, x + 1, y + h, 0xFFD3A451);
		g.fill(x, y + h - 1, x + w, y + h, 0xFF9A662C);
		g.fill(x + w - 1, y + 1, x + w, y + h, 0xFFAE7937);
		// The inner highlight and shadow lines are added only when both sides exceed 18 pixels.
		if (w > 18 && h > 18) {
			g.fill(x + 2, y + 2, x + w - 2, y + 3, 0x66FFF1C7);
			g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x2292602B);
		}
		// A stud is drawn in each of the four corners, 2 pixels in: a dark 2x2 square with a
		// bright top-left pixel.
		for (int dx : new int[] { 2, w - 4 })
			for (int dy : new int[] { 2, h - 4 }) {
				g.fill(x + dx, y + dy, x + dx + 2, y + dy + 2, 0xFF956126);
				g.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, 0xFFFFDC83);
			}
	}

	public static void heading(GuiGraphics g, Font f, String text, float x, float y, int max, float scale, int color) {
		// The width limit is converted into unscaled font pixels. For example, max 101 at scale
		// 0.84 allows about 119.
		var visible = VillageUiTheme.ellipsize(f, text, Math.max(1, (int) ((max - 1) / scale)));
		VillageUiTheme.drawStringScaled(g, f, visible, x, y, color, scale);
		// Drawing the same text again half a scaled pixel to the right gives it a bold look.
		VillageUiTheme.drawStringScaled(g, f, visible, x + scale * 0.5f, y, color, scale);
	}

	public static void centeredHeading(GuiGraphics g, Font f, String label, int x, int y, int w, float scale,
			int color) {
		// The scale shrinks just enough that the label fits the width. A label 120 pixels wide in
		// w = 90 drops to 0.75, and the extra 2 pixels of max keep the fitted label from being
		// ellipsized.
		scale = Math.min(scale, (float) w / Math.max(1, f.width(label)));
		heading(g, f, label, x + (w - f.width(label) * scale) / 2f, y, w + 2, scale, color);
	}

	public static void title(GuiGraphics g, Font f, String label, int x, int y, int w) {
		title(g, f, label, x, y, w, "book");
	}

	public static void titlePlate(GuiGraphics g, int x, int y, int w) {
		// The plaque extends past the width by 13.5% on each side. With w = 200, ivy is 27, so it
		// is drawn 254 wide starting at x - 27.
		int ivy = Math.round(w * 0.135f);
		VillageUiTheme.blitScaled(g, texture("title_plaque_v4"), x - ivy, y - 2, w + ivy * 2, 49, 264, 76);
	}

	public static void logistics(GuiGraphics g, int x, int y, int w, int h) {
		framedScene(g, texture("dispatch_freight_v5"), x, y, w, h, new QuestArtwork.ContentArea(256, 96, 0, 0, 256, 96));
	}

	public static void illustration(GuiGraphics g, Identifier image, int x, int y, int w, int h) {
		framedScene(g, image, x, y, w, h, QuestArtwork.contentArea(image));
	}

	public static void thumbnail(GuiGraphics g, Identifier image, int x, int y, int w, int h) {
		scene(g, image, x, y, w, h, QuestArtwork.contentArea(image));
	}

	private static void framedScene(GuiGraphics g, Identifier image, int x, int y, int w, int h,
			QuestArtwork.ContentArea content) {
		if (w <= 4 || h <= 4)
			return;
		g.fill(x, y, x + w, y + h, 0xFF93652F);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFF0D4A0);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF604731);
		scene(g, image, x + 3, y + 3, w - 6, h - 6, content);
	}

	private static void scene(GuiGraphics g, Identifier image, int x, int y, int w, int h,
			QuestArtwork.ContentArea content) {
		if (w <= 0 || h <= 0)
			return;
		// Uses cover scaling: the larger ratio fills the whole target, and the excess is cropped
		// from the middle. For a 256x96 area into 128x96, fit is 1, so the centre 128x96 of the
		// source is shown starting 64 pixels in.
		double fit = Math.max((double) w / content.width(), (double) h / content.height());
		int sw = Math.clamp((int) Math.round(w / fit), 1, content.width());
		int sh = Math.clamp((int) Math.round(h / fit), 1, content.height());
		VillageUiTheme.blitRegionScaled(g, image, x, y, w, h,
				content.x() + (content.width() - sw) / 2, content.y() + (content.height() - sh) / 2, sw, sh,
				content.textureWidth(), content.textureHeight());
	}

	public static void textWash(GuiGraphics g, int x, int y, int w, int h) {
		VillageUiTheme.blitScaled(g, texture("hero_text_wash"), x, y, w, h, 356, 170);
	}

	public static void insetBoard(GuiGraphics g, int x, int y, int w, int h) {
		// The dark backing is filled first and the frame and corner ornaments last, so they lie
		// over the backing and the inset paper.
		g.fill(x + 12, y + 22, x + w - 12, y + h - 14, 0xFF4B2C17);
		paper(g, x + 28, y + 39, w - 56, h - 78);
		VillageUiTheme.drawFrame(g, x, y, w, h);
		ornaments(g, x, y, w, h);
	}

	public static void title(GuiGraphics g, Font f, String label, int x, int y, int w, String icon) {
		titlePlate(g, x, y, w);
		// The label scale is the width left after 46 pixels, divided by the label width and kept
		// between 0.9 and 1.75. With w = 200 and an 80-pixel label, 1.925 is capped to 1.75.
		float scale = Math.min(1.75f, Math.max(0.9f, (w - 46f) / Math.max(1, f.width(label))));
		label = VillageUiTheme.ellipsize(f, label, (int) ((w - 46) / scale));
		// The icon, a 7-pixel gap and the scaled label form one group that is centred across the
		// plate.
		int size = icon.equals("compass") || icon.equals("wayshrine") ? 22 : 27;
		float group = size + 7 + f.width(label) * scale;
		int start = x + Math.round((w - group) / 2f);
		// The market icon is raised 5 pixels; other icons are centred in a 30-pixel band, then
		// lifted 2.
		sprite(g, icon, start, y + (icon.equals("market") ? -5 : (30 - size) / 2 - 2), size, size);
		heading(g, f, label, start + size + 7, y + (30 - f.lineHeight * scale) / 2f - 2, w - (start - x) - 39,
				scale, 0xFF2D1B12);
	}

	public static void ornaments(GuiGraphics g, int x, int y, int w, int h) {
		// The lantern hangs 10 pixels left of the box at its bottom-left, and the ivy sits inside
		// the bottom-right corner.
		VillageUiTheme.blitScaled(g, texture("corner_lantern"), x - 10, y + h - 87, 84, 87, 68, 70);
		VillageUiTheme.blitScaled(g, texture("corner_ivy"), x + w - 37, y + h - 98, 36, 98, 42, 80);
	}

	public static void close(GuiGraphics g, int x, int y, int w, int h, boolean hover) {
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, hover ? 0xFF377B70 : 0xFF174A48);
		int cx = x + w / 2;
		int cy = y + h / 2;
		// The half-length of the cross is a quarter of the shorter side, at least 3. Each loop
		// step stamps a 2x2 square on both diagonals.
		int r = Math.max(3, Math.min(w, h) / 4);
		for (int i = -r; i <= r; i++) {
			g.fill(cx + i, cy + i, cx + i + 2, cy + i + 2, 0xFFFFD366);
			g.fill(cx + i, cy - i, cx + i + 2, cy - i + 2, 0xFFFFD366);
		}
	}

	public static void chevron(GuiGraphics g, int x, int y, int size, boolean expanded) {
		int r = Math.max(2, size / 4);
		int cx = x + size / 2;
		int cy = y + size / 2;
		for (int i = -r; i <= r; i++) {
			// Each column is offset by r - |i|, so the tip is at the centre column. It points up
			// when expanded and down otherwise, and the whole shape is lifted by r / 2.
			int py = cy + (expanded ? -1 : 1) * (r - Math.abs(i)) - r / 2;
			g.fill(cx + i, py, cx + i + 2, py + 2, 0xFFFFE5A5);
		}
	}

	public static void secondary(GuiGraphics g, Font f, String label, int x, int y, int w, int h, boolean hover) {
		paper(g, x, y, w, h);
		if (hover)
			g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0x22365E59);
		// The label is drawn at 0.8 scale and treated as 7 pixels tall for vertical centring.
		label = VillageUiTheme.ellipsize(f, label, (int) ((w - 12) / 0.8f));
		VillageUiTheme.drawStringScaled(g, f, label, x + (w - f.width(label) * 0.8f) / 2f,
				y + (h - 7) / 2f, 0xFF2D1B12, 0.8f);
	}

	public static void tealButton(GuiGraphics g, Font f, String label, int x, int y, int w, int h,
			boolean enabled, boolean hover) {
		g.fill(x, y, x + w, y + h, 0xFF9A662C);
		// Three nested fills form the border, rim and face. When the button is disabled, the hover
		// state is ignored.
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, enabled ? 0xFFF0C775 : 0xFFB6AB83);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2,
				enabled ? hover ? 0xFF346D65 : 0xFF234E4C : 0xFF61746C);
		g.fill(x + 3, y + 3, x + w - 3, y + 4, enabled ? 0xFF527D71 : 0xFF84978A);
		// Buttons at least 18 pixels tall use the larger 0.92 text scale.
		float scale = h >= 18 ? 0.92f : 0.8f;
		label = VillageUiTheme.ellipsize(f, label, Math.max(1, (int) ((w - 12) / scale)));
		VillageUiTheme.drawStringScaled(g, f, label,
				x + (w - f.width(label) * scale) / 2f, y + (h - f.lineHeight * scale) / 2f,
				enabled ? 0xFFF7E8CB : 0xFFD3DAC9, scale);
	}

	public static void action(GuiGraphics g, Font f, String label, int x, int y, int w, int h, boolean hover) {
		g.fill(x, y, x + w, y + h, 0xFF80511E);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFE5BA68);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, hover ? 0xFF346D65 : 0xFF234E4C);
		g.fill(x + 3, y + 3, x + w - 3, y + 4, 0xFF4C7770);
		// The arrow appears only on buttons at least 60 wide with a non-blank label. It reserves
		// 18 pixels instead of 8, and the label is shifted 2 pixels left.
		boolean arrow = w >= 60 && !label.isBlank();
		float scale = h >= 18 ? 0.92f : 0.8f;
		label = VillageUiTheme.ellipsize(f, label, Math.max(1, (int) ((w - (arrow ? 18 : 8)) / scale)));
		VillageUiTheme.drawStringScaled(g, f, label,
				x + (w - f.width(label) * scale) / 2f - 2, y + (h - 7) / 2f, 0xFFF7E8CB, scale);
		if (arrow)
			VillageUiTheme.drawStringScaled(g, f, "\u203a", x + w - 10, y + (h - 7) / 2f, 0xFFF3C95D, 0.85f);
	}

	public static void section(GuiGraphics g, Font f, String text, int x, int y, int w) {
		section(g, f, text, x, y, w, 0.84f);
	}

	public static void section(GuiGraphics g, Font f, String text, int x, int y, int w, float scale) {
		section(g, f, text, x, y, w, scale, null);
	}

	public static void section(GuiGraphics g, Font f, String text, int x, int y, int w, float scale,
			String icon) {
		// The bar is always 18 pixels tall. With an icon, the heading starts 23 pixels in instead
		// of 8, and text at scale above 0.9 sits 1 pixel higher.
		g.fill(x, y, x + w, y + 18, 0xFFBD9147);
		g.fill(x + 1, y + 1, x + w - 1, y + 17, 0xFF315854);
		if (icon != null)
			sprite(g, icon, x + 3, y + 1, 16, 16);
		int inset = icon == null ? 8 : 23;
		heading(g, f, text, x + inset, y + (scale > 0.9f ? 4 : 5), w - inset - 8, scale, 0xFFF7E8CB);
	}
}
