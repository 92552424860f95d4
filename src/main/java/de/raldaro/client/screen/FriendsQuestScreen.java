/*
 * Draws a modal journal panel from a view the server sends: header, an illustration with dialogue,
 * objectives with item progress cells, reward cards and notices in a clipped, scrollable body, and
 * a footer with a "later" button plus one button per server option. Each render clears and
 * rebuilds the control and item-hit lists, and clicks, keys and tooltips read them afterwards, so
 * input always matches the layout of the last frame drawn. An option button sends an action tagged
 * with the view's session and revision and sets pending, which disables the options until update
 * accepts a new view. Closing sends a "close" action before the screen shuts.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.registry.ModItems;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Server-described modal journal; every important action is explicit and revision-safe. */
public final class FriendsQuestScreen extends CompatScreen {
	/**
	 * The body runs from TOP to H - FOOTER, so at this height it spans rows 84 to 336, which is
	 * 252 pixels. MARGIN insets it on both sides, leaving 508 pixels of width.
	 */
	static final int W = 580, H = 430, MARGIN = 36, TOP = 84, FOOTER = 94;
	/**
	 * Replaced only by update, and only with a view whose revision is not lower.
	 */
	private FriendsQuestPayloads.View view;
	/**
	 * scroll is a pixel offset into the body. maxScroll is the one measured in the previous
	 * render. focus indexes controls in build order: close is 0, "later" is 1, and the options
	 * follow.
	 */
	private int scroll, maxScroll, focus;
	/**
	 * True from sending an action until update accepts the next view.
	 */
	private boolean pending;
	/**
	 * Both lists are rebuilt during render and read by input handling and tooltips between frames.
	 */
	private final List<Control> controls = new ArrayList<>();
	private final List<ItemHit> itemHits = new ArrayList<>();

	/**
	 * A half-open rectangle: the right and bottom edges are outside the hit area.
	 */
	record ItemHit(ItemStack stack, int x, int y, int width, int height) {
		boolean contains(int mx, int my) {
			return mx >= x && mx < x + width && my >= y && my < y + height;
		}
	}

	private record Control(int x, int y, int w, int h, boolean enabled, Runnable action) {
		boolean contains(int mx, int my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	public FriendsQuestScreen(FriendsQuestPayloads.View view) {
		super(view.name());
		this.view = view;
	}

	public UUID session() {
		return this.view.session();
	}

	/**
	 * A view with the same revision is accepted, and only a strictly older one is dropped.
	 * Accepting clears pending, which re-enables the options. Scroll resets only when the chapter
	 * number or title changes, so a progress refresh keeps the reader's place.
	 */
	public void update(FriendsQuestPayloads.View next) {
		if (next.revision() < this.view.revision()) return;
		boolean chapterChanged = next.chapter() != this.view.chapter() || !next.title().equals(this.view.title());
		this.view = next;
		this.pending = false;
		if (chapterChanged) this.scroll = 0;
	}

	/** The game keeps running while this journal is open. */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Looks up a key under the screen.village-quest.friends prefix and returns the resolved string
	 * with its arguments filled in.
	 */
	private static String ui(String key, Object... args) {
		return Component.translatable("screen.village-quest.friends." + key, args).getString();
	}

	int panelHeight() {
		return H;
	}

	static int bodyBottom(int height) {
		return height - FOOTER;
	}

	record FooterBounds(int x, int y, int width, int height) {}

	/** Keep long labels inside their slot; hover at the call site exposes the complete wording. */
	static List<FooterBounds> footerBounds(int x, int y, int height, int options) {
		// One extra slot holds the "later" button. With two options there are three slots, each
		// min(152, (448-16)/3) = 144 wide, starting at x+84. With one option there are two slots
		// of 152, centred at x+152. All buttons sit 61 pixels above the panel bottom.
		int count = options + 1, gap = 8, available = 448;
		int bw = Math.min(152, (available - (count - 1) * gap) / count);
		int start = x + MARGIN + 48 + (available - count * bw - (count - 1) * gap) / 2;
		var result = new ArrayList<FooterBounds>();
		for (int i = 0; i < count; i++) result.add(new FooterBounds(start + i * (bw + gap), y + height - 61, bw, 24));
		return result;
	}

	/**
	 * Strips whitespace first, so " [Accept] " becomes "Accept". A string that only starts with a
	 * bracket is left unchanged.
	 */
	static String actionLabel(Component label) {
		String s = label.getString().strip();
		return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		int h = panelHeight();
		float scale = beginResponsivePanel(g, W, h);
		try {
			int x = (this.width - W) / 2, y = (this.height - h) / 2;
			// Mouse coordinates are mapped into the scaled panel space, so hit tests compare
			// against the same values the layout uses.
			int mx = responsiveMouseX(mouseX, W, h), my = responsiveMouseY(mouseY, W, h);
			controls.clear();
			itemHits.clear();
			KingdomUiAssets.panel(g, x, y, W, h);
			JournalV3Visuals.ornaments(g, x, y, W, h);
			// The title plaque width follows the name's pixel width plus 55, clamped to 230–340.
			int plaque = Math.clamp(this.font.width(view.name().getString()) + 55, 230, 340);
			JournalV3Visuals.titlePlate(g, x + (W - plaque) / 2, y + 4, plaque);
			JournalV3Visuals.centeredHeading(g, this.font, view.name().getString(), x + (W - plaque) / 2 + 12, y + 11, plaque - 24, 1.30f, 0xFF2D1B12);
			JournalV3Visuals.centeredHeading(g, this.font, view.title().getString(), x + 30, y + 51, W - 60, 1.15f, 0xFF2D1B12);
			if (view.chapter() > 0) JournalV3Visuals.centeredHeading(g, this.font, ui("chapter", view.chapter(), 3), x + 30, y + 69, W - 60, .75f, 0xFF806747);
			var close = KingdomUiAssets.closeBounds(x, y, W, h);
			KingdomUiAssets.closeButton(g, x, y, W, h, close.contains(mx, my));
			// Registered before every button, so the close control is always at focus index 0.
			controls.add(new Control(close.x(), close.y(), close.width(), close.height(), true, this::onClose));
			int bodyX = x + MARGIN, bodyY = y + TOP, bodyW = W - MARGIN * 2, bodyH = bodyBottom(h) - TOP;
			// Clamped with the previous frame's maxScroll before drawing, so content that has
			// shrunk cannot be drawn past its end.
			this.scroll = Math.clamp(this.scroll, 0, this.maxScroll);
			// The scissor clips content to the body. The finally block turns it off even if
			// drawing throws, so later drawing is not clipped.
			g.enableScissor(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH);
			int end;
			try {
				end = content(g, bodyX, bodyY - this.scroll, bodyW);
			} finally {
				g.disableScissor();
			}
			// Content height minus body height. For example, 400 pixels of content in a 252-pixel
			// body gives maxScroll 148.
			this.maxScroll = Math.max(0, end - (bodyY - this.scroll) - bodyH);
			this.scroll = Math.clamp(this.scroll, 0, this.maxScroll);
			if (this.maxScroll > 0) {
				// The thumb is proportional to the visible share, with a minimum of 18. With 252
				// and 148 it is 252·252/400 = 158 pixels, and it travels the remaining 94 pixels
				// as scroll goes from 0 to 148.
				g.fill(x + W - 25, bodyY, x + W - 23, bodyY + bodyH, 0x557C613D); int thumb = Math.max(18, bodyH * bodyH / (bodyH + this.maxScroll));
				int at = bodyY + (bodyH - thumb) * this.scroll / this.maxScroll; g.fill(x + W - 25, at, x + W - 23, at + thumb, 0xFF426D63);
			}
			var footer = footerBounds(x, y, h, view.options().size());
			FooterBounds later = footer.getFirst();
			button(g, later.x, later.y, later.width, later.height, ui("later"), true, mx, my, this::onClose);
			for (int i = 0, n = view.options().size(); i < n; i++) {
				var option = view.options().get(i);
				var b = footer.get(i + 1);
				// Options are disabled both when the server marks them so and while a sent action
				// awaits its reply.
				button(g, b.x, b.y, b.width, b.height, actionLabel(option.label()), option.enabled() && !pending, mx, my, () -> act(option.action()));
			}
			// The waiting hint takes priority over the scroll hint. With neither, an empty string
			// is drawn.
			String hint = pending ? ui("waiting") : (this.maxScroll > 0 ? ui("scroll") : "");
			VillageUiTheme.drawStringScaled(g, this.font, hint, x + 84, y + h - 79, 0xFF806747, 0.72f);
		} finally {
			endResponsivePanel(g, scale);
		}
		// The tooltip is set after the panel's scaled pose has ended, at the raw mouse position.
		// The hit test uses mapped coordinates.
		int mx = responsiveMouseX(mouseX, W, H), my = responsiveMouseY(mouseY, W, H);
		int top = (this.height - H) / 2;
		// Limiting hits to the visible body rows keeps items that are scrolled out of view from
		// showing tooltips.
		ItemStack hovered = hoveredItem(itemHits, mx, my, top + TOP, top + bodyBottom(H));
		if (!hovered.isEmpty()) g.unwrap().setTooltipForNextFrame(this.font, hovered, mouseX, mouseY);
	}

	static ItemStack hoveredItem(List<ItemHit> hits, int mx, int my, int top, int bottom) {
		// The first hit that contains the point wins. Outside the band, or with no hit, the result
		// is the empty stack.
		if (my < top || my >= bottom) return ItemStack.EMPTY;
		for (var hit : hits) if (hit.contains(mx, my)) return hit.stack();
		return ItemStack.EMPTY;
	}

	private int content(GuiGraphics g, int x, int y, int w) {
		int start = y;
		// A view with this one title key always shows Simon's chapter-one artwork, whatever who
		// and chapter say.
		var art = view.title().getContents() instanceof TranslatableContents t
			&& t.getKey().equals("quest.village-quest.friends.simon.herbs.title")
			? artwork("simon", 1)
			: artwork(view.who(), view.chapter());
		if (g != null) JournalV3Visuals.illustration(g, art, x, y, 224, 84);
		int story = paragraph(g, view.dialogue(), x + 238, y + 2, w - 238, 0.98f, 0xFF2D1B12);
		// The block advances by at least 91 pixels, so a short dialogue still clears the 84-pixel
		// illustration.
		y += Math.max(91, story + 9);
		if (!view.objectives().isEmpty()) {
			section(g, ui("objectives"), x, y, w); y += 21;
			for (var line : view.objectives()) y += paragraph(g, line, x + 4, y, w - 8, 0.92f, 0xFF2D1B12) + 4;
			if (!view.progress().isEmpty()) {
				// There is one cell per progress item. With three items each is (508-12)/3 = 165
				// wide, spaced 171 apart.
				int cell = (w - 12) / view.progress().size();
				int rowH = 40;
				// All cells share the tallest height: at least 40, or 19 plus 10 per wrapped name
				// line.
				for (var p : view.progress()) rowH = Math.max(rowH, 19 + VillageUiTheme.wrapScaledLines(this.font, p.stack().getHoverName().getString(), cell - 40, 0.9f).size() * 10);
				for (int i = 0; i < view.progress().size(); i++) {
					var p = view.progress().get(i); int left = x + i * (cell + 6);
					if (g != null) {
						JournalV3Visuals.paper(g, left, y, cell, rowH);
						drawItem(g, p.stack(), left + 6, y + 8, 23);
						itemHits.add(new ItemHit(p.stack(), left, y, cell, rowH));
					}
					int h = paragraph(g, p.stack().getHoverName(), left + 34, y + 6, cell - 40, 0.90f, 0xFF2D1B12);
					// The count color changes once carried reaches required.
					if (g != null) VillageUiTheme.drawStringScaled(g, this.font, p.carried() + " / " + p.required(), left + 34, y + 7 + h, p.carried() >= p.required() ? 0xFF306C42 : 0xFF2D1B12, 0.9f);
				}
				y += rowH + 7;
			}
			section(g, ui("reward"), x, y, w); y += 21;
			// Cells split the width minus 6-pixel gaps. Three rows give (508-12)/3 = 165. Math.max
			// avoids a division by zero when there are no rows.
			var rows = rewardRows(view); int cell = (w - 6 * (rows.size() - 1)) / Math.max(1, rows.size()), rowH = 38;
			// Passing null graphics to paragraph only measures the wrapped text height, so rowH
			// fits the tallest card before any card is drawn.
			for (var row : rows) rowH = Math.max(rowH, 12 + paragraph(null, Component.literal(row.text), 0, 0, cell - 39, 0.9f, 0xFF2D1B12));
			for (int i = 0; i < rows.size(); i++) {
				var row = rows.get(i); int left = x + i * (cell + 6);
				if (g != null) {
					JournalV3Visuals.paper(g, left, y, cell, rowH);
					if (row.icon.isEmpty() && row.icons.isEmpty()) {
						// Drawn bar in place of an item icon for rows without one.
						g.fill(left + 6, y + rowH / 2 - 3, left + 27, y + rowH / 2 + 3, 0xFF305530);
						g.fill(left + 7, y + rowH / 2 - 2, left + 24, y + rowH / 2 + 2, 0xFF8BD047);
					} else if (!row.icon.isEmpty()) drawItem(g, row.icon, left + 5, y + (rowH - 23) / 2, 23);
					// Choice rows carry an empty icon, so they get no hit of their own. Their
					// items get hits below.
					if (row.icons.size() <= 1 && !row.icon.isEmpty()) itemHits.add(new ItemHit(row.icon, left, y, cell, rowH));
				}
				paragraph(g, Component.literal(row.text), left + 34, y + 6, cell - 39, 0.90f, 0xFF2D1B12);
			}
			// rewardRows always appends the choice row last, which is why the choices are read
			// from getLast.
			if (view.rewards().choice() && !rows.isEmpty()) {
				var choices = rows.getLast().icons; int choiceY = y + rowH + 4;
				for (int i = 0; i < choices.size(); i++) {
					int left = x + i * (w / choices.size());
					var stack = choices.get(i); if (g != null) {
						drawItem(g, stack, left + 5, choiceY, 23);
						itemHits.add(new ItemHit(stack, left, choiceY, w / choices.size() - 6, 30));
					}
					paragraph(g, stack.getHoverName(), left + 34, choiceY + 4, w / choices.size() - 40, 0.90f, 0xFF2D1B12);
				}
				// Grows the block to include the line of choice items under the cards.
				rowH += 38;
			}
			y += rowH + 7;
		}
		// Notices are drawn even when there are no objectives.
		for (var line : view.notices()) y += paragraph(g, line, x + 4, y, w - 8, 0.90f, 0xFF586751) + 5;
		return Math.max(y, start + 91);
	}

	private void section(GuiGraphics g, String title, int x, int y, int w) {
		if (g == null) return;
		JournalV3Visuals.heading(g, this.font, title, x + 4, y + 2, w, 0.98f, 0xFF2D1B12);
		g.fill(x, y + 15, x + w, y + 16, 0xFFBA9354);
	}

	/**
	 * Scales the 16-pixel item render to the requested size. 23 gives a factor of 1.4375.
	 */
	private static void drawItem(GuiGraphics g, ItemStack item, int x, int y, int size) {
		var pose = g.pose();
		pose.pushMatrix();
		pose.translate(x, y);
		pose.scale(size / 16.0f, size / 16.0f);
		g.renderItem(item, 0, 0);
		pose.popMatrix();
	}

	record RewardRow(ItemStack icon, String text, List<ItemStack> icons) {}

	/**
	 * Currency rows come first, with a crown or silvermark icon and a singular or plural unit
	 * name. An experience row follows if the amount is positive. Then either one choice row
	 * holding all reward items, or one row per item.
	 */
	static List<RewardRow> rewardRows(FriendsQuestPayloads.View view) {
		var reward = view.rewards();
		var rows = new ArrayList<RewardRow>();
		for (var entry : RewardPreview.rows(new RewardPayloads.Choice("friends", List.of(), reward.currency(), List.of()))) {
			var icon = new ItemStack(entry.currency().equals("crown") ? ModItems.CROWN : ModItems.SILVERMARK, (int)entry.count());
			String name = Component.translatable("text.village-quest.currency.unit." + entry.currency() + (entry.count() == 1 ? ".one" : ".other")).getString();
			rows.add(new RewardRow(icon, entry.count() + " × " + name, List.of(icon)));
		}
		// Falls back to en_us when no client instance or language manager is available.
		String language = Minecraft.getInstance() == null || Minecraft.getInstance().getLanguageManager() == null
			? "en_us"
			: Minecraft.getInstance().getLanguageManager().getSelected();
		if (reward.experience() > 0) rows.add(new RewardRow(ItemStack.EMPTY,
			ui("experience", experienceNumber(reward.experience(), language)), List.of()));
		if (reward.choice()) rows.add(new RewardRow(ItemStack.EMPTY, view.reward().getString(), reward.items()));
		else for (var entry : RewardPreview.rows(new RewardPayloads.Choice("friends", List.of(), 0, reward.items()))) {
			var stack = entry.stack();
			rows.add(new RewardRow(stack, entry.count() + " × " + stack.getHoverName().getString(), List.of(stack)));
		}
		return rows;
	}

	/** Formats the experience amount with the number format of the client's language. */
	static String experienceNumber(double experience, String language) {
		// A game code such as de_de becomes the tag de-de, so 1234.5 is formatted as "1.234,5".
		var locale = Locale.forLanguageTag((language == null ? "en_us" : language).replace('_', '-'));
		return NumberFormat.getNumberInstance(locale).format(experience);
	}

	/**
	 * Returns the wrapped height, lines × step. The step is at least 9. For example, a line height
	 * of 9 at scale 0.9 gives round(10.8) = 11. With null graphics nothing is drawn.
	 */
	private int paragraph(GuiGraphics g, Component text, int x, int y, int width, float scale, int color) {
		List<String> lines = VillageUiTheme.wrapScaledLines(this.font, text.getString(), width, scale);
		int step = Math.max(9, Math.round((this.font.lineHeight + 3) * scale));
		if (g != null) for (int i = 0; i < lines.size(); i++) VillageUiTheme.drawStringScaled(g, this.font, lines.get(i), x, y + i * step, color, scale);
		return lines.size() * step;
	}

	static Identifier artwork(String who, int chapter) {
		String motif = switch (who) {
			case "simon" -> chapter == 1 ? "friends_herbs" : chapter == 2 ? "caravan_road" : "village_home";
			case "marius" -> chapter == 2 ? "friends_golem_repair" : "night_watch";
			case "lutte" -> chapter == 2 ? "friends_coastal_signals" : chapter == 3 ? "forge" : "caravan_road";
			case "ravel" -> "raphael_harp";
			default -> "village_home";
		};
		// Motifs starting with friends_, and raphael_harp, map to files without a size suffix.
		// Every other motif gets _192x72, so marius in chapter 1 maps to night_watch_192x72.png.
		return Identifier.fromNamespaceAndPath("village-quest", "textures/gui/artwork/" + motif + (motif.startsWith("friends_") || motif.equals("raphael_harp") ? "" : "_192x72") + ".png");
	}

	private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled, int mx, int my, Runnable action) {
		// Added before drawing, so this control's index is controls.size()-1, which is what the
		// focus highlight compares against.
		Control c = new Control(x, y, w, h, enabled, action);
		controls.add(c);
		VillageUiTheme.drawButton(g, this.font, x, y, w, h, "", enabled, c.contains(mx, my) || this.focus == controls.size() - 1, false);
		// Text shrinks to fit width minus 12 and never grows above 0.92. The position is centred
		// using the scaled width.
		float textScale = Math.min(0.92f, (w - 12f) / Math.max(1, this.font.width(label))); VillageUiTheme.drawStringScaled(g, this.font, label, x + (w - this.font.width(label) * textScale) / 2f, y + (h - this.font.lineHeight * textScale) / 2f, enabled ? 0xFFF7E8CB : 0xFFC0AD8A, textScale);
		// The full label appears as a tooltip on hover once its width at 0.80 scale exceeds the
		// slot's inner width.
		if (c.contains(mx, my) && this.font.width(label) * 0.80f > w - 12) g.setTooltipForNextFrame(this.font, List.of(Component.literal(label)), mx, my);
	}

	private void act(String action) {
		// Ignored while a reply is pending or the UI test tour is active. If the channel cannot
		// send, pending stays false and nothing happens.
		if (pending || UiTestTour.active()) return;
		if (ClientPlayNetworking.canSend(FriendsQuestPayloads.Action.ID)) {
			pending = true;
			ClientPlayNetworking.send(new FriendsQuestPayloads.Action(view.session(), view.revision(), action));
		}
	}

	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		// Only mouse button code 1 is matched against the controls. Every other button goes
		// straight to the superclass.
		if (click.button() != 1) return super.handleMouseClicked(click, doubled);
		int h = panelHeight();
		int mx = responsiveMouseX(click.x(), W, h), my = responsiveMouseY(click.y(), W, h);
		// Iterates a copy because an action such as onClose can run while the list is in use. The
		// first enabled control under the point wins.
		for (Control c : List.copyOf(controls)) if (c.enabled && c.contains(mx, my)) { c.action.run(); return true; }
		return super.handleMouseClicked(click, doubled);
	}

	@Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		int h = panelHeight();
		int mx = responsiveMouseX(x, W, h), my = responsiveMouseY(y, W, h);
		int left = (this.width - W) / 2, top = (this.height - h) / 2;
		// The wheel scrolls 24 pixels per unit, only when the pointer is over the body, clamped to
		// 0–maxScroll.
		if (mx >= left + MARGIN && mx < left + W - MARGIN && my >= top + TOP && my < top + bodyBottom(h)) { this.scroll = Math.clamp(this.scroll - (int)(vertical * 24), 0, this.maxScroll); return true; }
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override public boolean keyPressed(KeyEvent key) {
		// One key code cycles focus through controls, wrapping modulo their count.
		if (key.key() == 43 && !controls.isEmpty()) { focus = (focus + 1) % controls.size(); return true; }
		// Two codes activate the focused control. The key is consumed even when the control is
		// disabled. The bounds check covers a focus left over from a longer control list.
		if ((key.key() == 40 || key.key() == 88) && focus < controls.size()) { Control c = controls.get(focus); if (c.enabled) c.action.run(); return true; }
		// These codes scroll down by 20 or 160 pixels and those in the next line scroll up by the
		// same amounts. The last two jump to the top or bottom.
		if (key.key() == 81 || key.key() == 78) { this.scroll = Math.min(this.maxScroll, this.scroll + (key.key() == 81 ? 20 : 160)); return true; }
		if (key.key() == 82 || key.key() == 75) { this.scroll = Math.max(0, this.scroll - (key.key() == 82 ? 20 : 160)); return true; }
		if (key.key() == 74) { this.scroll = 0; return true; }
		if (key.key() == 77) { this.scroll = this.maxScroll; return true; }
		return super.keyPressed(key);
	}

	@Override public void onClose() {
		// The "close" action carries the current session and revision. It is skipped during the
		// test tour or when the channel cannot send, but the screen still closes.
		if (!UiTestTour.active()) { if (ClientPlayNetworking.canSend(FriendsQuestPayloads.Action.ID))
			ClientPlayNetworking.send(new FriendsQuestPayloads.Action(view.session(), view.revision(), "close")); }
		super.onClose();
	}
}
