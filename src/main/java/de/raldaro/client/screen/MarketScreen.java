/*
 * Draws a trader's market panel from a view sent by the server, and turns clicks into trade,
 * refresh and close actions that go back over the network. Each render rebuilds the list of
 * clickable controls and hover hints, so handleMouseClicked only acts on what the last frame drew.
 * Sending a request sets waiting until updateData accepts a newer view of the same session. That
 * update also clamps the goods page and marks the screen closed when the market is no longer
 * active. Closing sends CLOSE at most once per screen and records the session in a static set that
 * wasClosed reads.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.KingdomUiHints;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.kingdom.MarketPricePolicy;
import de.raldaro.network.MarketPayloads;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class MarketScreen extends CompatScreen {
	/**
	 * Latest accepted view; updateData replaces it only when the session matches and the revision
	 * is not older.
	 */
	private MarketPayloads.View data;
	/**
	 * True from sending a trade or refresh until the next accepted view; it blocks further
	 * non-close actions and disables the trade buttons.
	 */
	private boolean waiting;
	/**
	 * Set once a CLOSE was attempted or the server reported the market inactive; after that,
	 * action sends nothing.
	 */
	private boolean closed;
	/**
	 * Index into data.rows() of the row chosen by clicking, or -1 to fall back to the first row of
	 * the current goods page.
	 */
	private int detail = -1;
	/**
	 * Page of the price-details panel; drawPriceDetails clamps it to the pages that exist.
	 */
	private int detailPage;
	private int goodsPage;
	/**
	 * Picks the first row and the second details page; if the details fit on one page, the clamp
	 * in drawPriceDetails turns the 1 into 0.
	 */
	void selectTourDetails() {
		detail = 0;
		detailPage = 1;
	}
	private final KingdomUiHints hints = new KingdomUiHints();
	/**
	 * Clickable area recorded while drawing; the five-argument form defaults the height to 22.
	 */
	private record Control(int x, int y, int width, boolean enabled, Runnable action, int height) {
		Control(int x, int y, int width, boolean enabled, Runnable action) { this(x, y, width, enabled, action, 22); } }
	private static final String TEXT = "screen.village-quest.market.";
	/**
	 * Panel size in unscaled pixels, two text colours and the number of goods rows per page.
	 */
	private static final int W = 560, H = 315, INK = 0xFF3E2918, MUTED = 0xFF70543B, PAGE_SIZE = 4;
	private final List<Control> controls = new ArrayList<>();
	/**
	 * Session ids closed on this client, shared by all screen instances and kept in insertion
	 * order so remember can drop the oldest first.
	 */
	private static final Set<UUID> CLOSED = new LinkedHashSet<>();
	public MarketScreen(MarketPayloads.View data) { super(Component.translatable(TEXT + "title")); this.data = data; }
	public UUID session() { return data.session(); }
	public static boolean wasClosed(UUID session) { return CLOSED.contains(session); }
	/**
	 * Forgets every closed session, so ids from an earlier connection no longer count as closed.
	 */
	public static void disconnected() { CLOSED.clear(); }
	public boolean updateData(MarketPayloads.View view) {
		// A view of equal revision is accepted, so a repeat of the current state still clears
		// waiting.
		if (!view.session().equals(session()) || view.revision() < data.revision()) return false;
		// Keeps the goods page on a page that still has rows: with 9 rows the last page is (9-1)/4
		// = 2, and with no rows (-1)/4 truncates to 0.
		data = view; goodsPage = Math.clamp(goodsPage, 0, Math.max(0, (view.rows().size() - 1) / PAGE_SIZE));
		// An inactive view closes the screen locally without sending CLOSE, because closeSession
		// then finds closed already set.
		waiting = false; if (!view.active()) { closed = true; remember(); }
		return true;
	}
	@Override public boolean isPauseScreen() { return false; }
	private static String text(String key, Object... args) { return Component.translatable(TEXT + key, args).getString(); }
	private void line(GuiGraphics g, String value, int x, int y, int width, int color) {
		// Text is drawn at 0.95 scale, so it is cut to width/0.95 unscaled pixels to fill exactly
		// width on screen.
		VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, value, (int) (width / .95F)), x, y, color, .95F);
	}
	private void centered(GuiGraphics g, String value, int x, int y, int width, int color) {
		JournalV3Visuals.centeredHeading(g, font, value, x, y, width, .95F, color);
	}
	private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
		int mx, int my, Runnable action) { button(g, x, y, w, h, label, enabled, enabled, mx, my, action); }
	/**
	 * enabled decides whether a click runs the action; appearanceEnabled only decides how the
	 * button is drawn.
	 */
	private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
		boolean appearanceEnabled, int mx, int my, Runnable action) {
		boolean hover = within(mx, my, x, y, w, h);
		if ("×".equals(label)) JournalV3Visuals.close(g, x, y, w, h, hover);
		else if (appearanceEnabled) JournalV3Visuals.action(g, font, label, x, y, w, h, hover);
		else VillageUiTheme.drawButton(g, font, x, y, w, h, label, false, false, false);
		// Registering here is what makes the button clickable; controls is emptied at the start of
		// each render.
		controls.add(new Control(x, y, w, enabled, action, h));
		if (hover) hints.setTooltipForNextFrame(font, Component.literal(label), mx, my);
	}
	private void tradeButton(GuiGraphics g, int x, int y, boolean available, int mx, int my, Runnable action) {
		// While waiting, the button still looks active when a trade exists but ignores clicks; the
		// label is empty because the price is drawn over the button afterwards.
		button(g, x, y, 56, 24, "", available && !waiting, available, mx, my, action);
	}
	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		// Controls and hints are rebuilt every frame, so clicks only reach buttons drawn in the
		// latest frame.
		VillageUiTheme.drawScreenShade(g, width, height); controls.clear(); hints.clear();
		// Mouse coordinates are mapped into the panel's unscaled space to match the layout below.
		int mx = responsiveMouseX(mouseX, W, H), my = responsiveMouseY(mouseY, W, H);
		float scale = beginResponsivePanel(g, W, H);
		// The finally block ends the responsive panel even if drawing throws, so the scale does
		// not carry over into later rendering.
		try {
			int l = (width - W) / 2, t = (height - H) / 2;
			g.fill(l + 12, t + 22, l + W - 12, t + H - 14, 0xFF4B2C17);
			JournalV3Visuals.paper(g, l + 27, t + 37, W - 54, 49);
			VillageUiTheme.drawFrame(g, l, t, W, H);
			JournalV3Visuals.title(g, font, text("title"), l + 188, t + 3, 184, "market");
			button(g, l + W - 25, t + 3, 20, 20, "×", true, mx, my, () -> { detail = -1; onClose(); });
			JournalV3Visuals.heading(g, font, text("trader", data.trader()), l + 36, t + 44, 278, 1.05F, INK);
			line(g, text("origin", data.home(), data.market()), l + 36, t + 60, 278, INK);
			// Ticks are shown as minutes:seconds at 20 ticks per second; 2500 ticks gives
			// 2500/1200 = 2 and 2500/20 % 60 = 5, so 2:05.
			line(g, text("departure", String.format(java.util.Locale.ROOT, "%d:%02d", data.departureTicks() / 1200, data.departureTicks() / 20 % 60)), l + 36, t + 73, 278, MUTED);
			if (within(mx, my, l + 32, t + 40, 285, 42))
				hints.setTooltipForNextFrame(font, List.of(Component.literal(text("origin", data.home(), data.market())), Component.literal(text("prices", data.factor(), data.discount()))), mx, my);
			wallet(g, text("wallet_you"), data.balance(), l + 324, t + 43, 100, mx, my);
			wallet(g, text("wallet_trader"), data.budget(), l + 430, t + 43, 100, mx, my);
			JournalV3Visuals.paper(g, l + 28, t + 92, 338, 184);
			JournalV3Visuals.section(g, font, text("goods"), l + 31, t + 95, 332, 1.05F);
			centered(g, text("goods_column"), l + 36, t + 119, 108, INK);
			centered(g, text("stock_column"), l + 148, t + 119, 43, INK);
			centered(g, text("owned_column"), l + 195, t + 119, 41, INK);
			centered(g, text("buy"), l + 240, t + 119, 56, INK);
			centered(g, text("sell"), l + 300, t + 119, 56, INK);
			// Only the rows of the current page are drawn; each row's slot is index % PAGE_SIZE,
			// 31 pixels apart.
			for (int index = goodsPage * PAGE_SIZE; index < Math.min(data.rows().size(), (goodsPage + 1) * PAGE_SIZE); index++) {
				MarketPayloads.Row row = data.rows().get(index); int y = t + 133 + (index % PAGE_SIZE) * 31;
				ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(row.item())); int owned = owned(stack);
				// Highlights the row the details panel shows: the clicked row, or the first row of
				// this page when none is chosen.
				if (index == (detail >= 0 ? detail : goodsPage * PAGE_SIZE)) {
					g.fill(l + 32, y - 1, l + 362, y + 27, 0x33365E59); g.fill(l + 32, y - 1, l + 35, y + 27, 0xFF365E59);
				}
				g.fill(l + 34, y + 28, l + 360, y + 29, 0x559A6620); g.renderItem(stack, l + 36, y + 5);
				VillageUiTheme.drawWrappedScaled(g, font, text("quantity", row.lot(), stack.getHoverName().getString()), l + 57, y + 4, 86, INK, 1.0F, 2);
				// Rows whose sku starts with need_ show demand in the stock column instead of
				// stock.
				boolean need = row.sku().startsWith("need_");
				// Counts are kept in lots and multiplied by the lot size to show items, so 3 lots
				// of 16 shows 48.
				String counts = need ? text("home_need", row.demand() * row.lot())
					: (row.stock() == 0 ? text("sold_out") : text("stock", row.stock() * row.lot()));
				if (need) {
					VillageUiTheme.drawWrappedScaled(g, font, text("need_short"), l + 148, y + 1, 46, MUTED, .54F, 1);
					centered(g, Integer.toString(row.demand() * row.lot()), l + 148, y + 10, 43, INK);
				} else centered(g, row.stock() == 0 ? "—" : Integer.toString(row.stock() * row.lot()), l + 148, y + 10, 43, INK);
				centered(g, Integer.toString(owned), l + 195, y + 10, 41, INK);
				if (within(mx, my, l + 33, y - 1, 201, 29))
					hints.setTooltipForNextFrame(font, List.of(stack.getHoverName(), Component.literal(counts),
						Component.translatable(TEXT + "owned", owned), Component.translatable(TEXT + "details_hint")), mx, my);
				// Buying needs a quote and a balance that covers the price; selling needs at least
				// one lot in the inventory, a quote, and a balance that cannot overflow a long
				// when the price is added.
				boolean buyEnabled = !row.buyQuote().equals(MarketPayloads.NONE) && data.balance() >= row.buyPrice();
				boolean sellEnabled = owned >= row.lot() && !row.sellQuote().equals(MarketPayloads.NONE) && data.balance() <= Long.MAX_VALUE - row.sellPrice();
				// Each click trades exactly one lot under the row's quote id.
				tradeButton(g, l + 240, y, buyEnabled, mx, my,
					() -> action(MarketPayloads.Kind.TRADE, row.buyQuote(), 1));
				tradeButton(g, l + 300, y, sellEnabled, mx, my,
					() -> action(MarketPayloads.Kind.TRADE, row.sellQuote(), 1));
				// A price of zero or less is shown as unavailable instead of an amount.
				if (row.buyPrice() > 0) KingdomUiAssets.moneyCentered(g, font, row.buyPrice(), l + 240, y + 7, 56, buyEnabled);
				else line(g, text("unavailable"), l + 259, y + 8, 24, MUTED);
				if (row.sellPrice() > 0) KingdomUiAssets.moneyCentered(g, font, row.sellPrice(), l + 300, y + 7, 56, sellEnabled);
				else line(g, text("unavailable"), l + 321, y + 8, 24, MUTED);
				if (within(mx, my, l + 240, y, 116, 24)) {
					// The hover area spans both buttons, and x below l+298 counts as buy. The
					// reason is chosen in order: waiting, no quote, missing money for a buy,
					// missing goods for a sell, otherwise the one-click hint.
					boolean buy = mx < l + 298; String why = waiting ? "waiting" : (buy ? row.buyQuote()
						: row.sellQuote()).equals(MarketPayloads.NONE) ? "trade_unavailable" : buy
						&& data.balance() < row.buyPrice() ? "money_missing" : !buy && owned < row.lot() ? "goods_missing" : "one_click";
					hints.setTooltipForNextFrame(font, List.of(Component.translatable(TEXT + why),
						Component.translatable(TEXT + "quantity", row.lot(), stack.getHoverName()),
						CurrencyService.formatBalance(buy ? row.buyPrice() : row.sellPrice())), mx, my);
				}
			}
			// Page controls appear only when there is more than one page; the page count rounds
			// up, so 9 rows give (9+3)/4 = 3 pages.
			if (data.rows().size() > PAGE_SIZE) {
				button(g, l + 150, t + 260, 24, 13, "‹", goodsPage > 0, mx, my, () -> goodsPage = Math.max(0, goodsPage - 1));
				line(g, (goodsPage + 1) + " / " + ((data.rows().size() + PAGE_SIZE - 1) / PAGE_SIZE), l + 185, t + 263, 40, INK);
				button(g, l + 224, t + 260, 24, 13, "›", (goodsPage + 1) * PAGE_SIZE < data.rows().size(), mx, my, () -> goodsPage = Math.min(goodsPage + 1, (data.rows().size() - 1) / PAGE_SIZE));
			}
			drawPriceDetails(g, l, t, mx, my);
			JournalV3Visuals.paper(g, l + 90, t + 280, 442, 19);
			// The feedback key comes from the enum constant's lower-cased name, replaced by the
			// waiting text while a request is pending.
			String feedback = text(waiting ? "waiting" : "feedback." + data.feedback().name().toLowerCase(java.util.Locale.ROOT));
			// After a plain update with an explicitly chosen row, the line instead explains what
			// blocks that row, checking money first, then goods, then missing quotes.
			if (!waiting && data.feedback() == MarketPayloads.Feedback.UPDATED && detail >= 0 && detail < data.rows().size()) {
				MarketPayloads.Row selected = data.rows().get(detail);
				if (!selected.buyQuote().equals(MarketPayloads.NONE) && data.balance() < selected.buyPrice()) feedback = text("money_missing");
				else if (!selected.sellQuote().equals(MarketPayloads.NONE) && owned(new ItemStack(BuiltInRegistries.ITEM.getValue(selected.item()))) < selected.lot()) feedback = text("goods_missing");
				else if (selected.buyQuote().equals(MarketPayloads.NONE) && selected.sellQuote().equals(MarketPayloads.NONE)) feedback = text("trade_unavailable");
			}
			VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, feedback, 400), l + 98, t + 286, MUTED, .8F);
			if (within(mx, my, l + 93, t + 281, 330, 17)) hints.setTooltipForNextFrame(font, Component.literal(feedback), mx, my);
			// Refresh is always drawn as active but is only clickable while no request is pending.
			button(g, l + 428, t + 281, 100, 17, text("refresh"), !waiting, true, mx, my, () -> action(MarketPayloads.Kind.REFRESH, MarketPayloads.NONE, 1));
			// Hints are drawn last so tooltips sit above the panel and its widgets.
			JournalV3Visuals.ornaments(g, l, t, W, H); super.render(g, mx, my, delta); hints.draw(g, font, l, t, W, H);
		} finally { endResponsivePanel(g, scale); }
	}
	private void wallet(GuiGraphics g, String label, long amount, int x, int y, int w, int mx, int my) {
		JournalV3Visuals.paper(g, x, y, w, 36);
		// The label is drawn at 0.8 scale, so it is cut to (w-12)/0.8 unscaled pixels to stay
		// inside the box's margins.
		VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, label, (int) ((w - 12) / .8F)), x + 6, y + 5, INK, .8F);
		KingdomUiAssets.moneyCentered(g, font, amount, x + 4, y + 20, w - 8, false);
		if (within(mx, my, x, y, w, 36)) hints.setTooltipForNextFrame(font, CurrencyService.formatBalance(amount), mx, my);
	}
	private void drawPriceDetails(GuiGraphics g, int l, int t, int mx, int my) {
		JournalV3Visuals.paper(g, l + 374, t + 92, 158, 184);
		JournalV3Visuals.section(g, font, text("details_title"), l + 377, t + 95, 152, 1.05F);
		JournalV3Visuals.illustration(g, Identifier.fromNamespaceAndPath("village-quest",
			"textures/gui/ui/v3/market_stall.png"), l + 382, t + 116, 142, 36);
		// With no rows, only the empty panel and its illustration are drawn, and no page buttons
		// are registered.
		if (data.rows().isEmpty()) return;
		// A chosen row that vanished after an update resets to -1; the fallback row is the first
		// of the current page, clamped to the last row.
		if (detail >= data.rows().size()) detail = -1; int selected = detail >= 0 ? detail : Math.min(goodsPage * PAGE_SIZE, data.rows().size() - 1); MarketPayloads.Row row = data.rows().get(selected);
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(row.item()));
		JournalV3Visuals.heading(g, font, stack.getHoverName().getString(), l + 384, t + 157, 138, 1.05F, INK);
		List<Component> info = priceDetails(row, stack.getHoverName(), text("stock", row.stock() * row.lot())); List<List<String>> pagesOfLines = new ArrayList<>(); List<String> page = new ArrayList<>();
		// The first entry, the item name, is skipped because it is already drawn as the heading.
		for (Component entry : info.subList(1, info.size())) {
			List<String> group = VillageUiTheme.wrapScaledLines(font, entry.getString(), 138, .82F);
			// Entries are wrapped at 0.82 scale and packed nine lines per page, matching the
			// nine-pixel line step from t+171 down to the buttons. An entry longer than nine lines
			// flushes the current page and is split into nine-line pages of its own.
			if (group.size() > 9) {
				if (!page.isEmpty()) { pagesOfLines.add(List.copyOf(page)); page.clear(); }
				for (int start = 0; start < group.size(); start += 9) pagesOfLines.add(List.copyOf(group.subList(start, Math.min(group.size(), start + 9))));
			} else {
				// Shorter entries are never split: if one does not fit, the page is closed first,
				// so a page with 7 lines followed by a 3-line entry ends and the entry starts the
				// next page.
				if (!page.isEmpty() && page.size() + group.size() > 9) { pagesOfLines.add(List.copyOf(page)); page.clear(); }
				page.addAll(group);
			}
		}
		// There is always at least one page for the counter, and detailPage is clamped here so it
		// stays valid when the selected row or its text changes.
		if (!page.isEmpty()) pagesOfLines.add(List.copyOf(page)); int pages = Math.max(1, pagesOfLines.size()); detailPage = Math.clamp(detailPage, 0, pages - 1);
		List<String> lines = pagesOfLines.isEmpty() ? List.of() : pagesOfLines.get(detailPage);
		for (int i = 0; i < lines.size(); i++) VillageUiTheme.drawStringScaled(g, font, lines.get(i), l + 384, t + 171 + i * 9, INK, .82F);
		button(g, l + 382, t + 260, 22, 13, "‹", detailPage > 0, mx, my, () -> detailPage = Math.max(0, detailPage - 1));
		line(g, (detailPage + 1) + " / " + pages, l + 438, t + 263, 42, INK);
		button(g, l + 502, t + 260, 22, 13, "›", detailPage + 1 < pages, mx, my, () -> detailPage = Math.min(pages - 1, detailPage + 1));
	}
	private List<Component> priceDetails(MarketPayloads.Row row, Component name, String counts) {
		MarketPricePolicy.Adjustment adjustment = row.adjustment();
		// Order matters because drawPriceDetails drops the first entry, the name; reputation is
		// formatted with an explicit sign, so 3 shows +3 and 0 shows +0.
		return List.of(name, Component.literal(counts),
			Component.translatable(TEXT + "price_buy", row.adjustment().buying()),
			Component.translatable(TEXT + "price_sell", row.adjustment().selling()),
			Component.translatable(TEXT + "regional_supply"),
			Component.translatable(TEXT + "price_personality", data.factor()),
			Component.translatable(TEXT + "price_reputation", String.format(java.util.Locale.ROOT, "%+d", adjustment.reputation())),
			Component.translatable(TEXT + "price_stock", adjustment.availability()),
			Component.translatable(TEXT + "price_need", adjustment.need()),
			Component.translatable(TEXT + "price_trust", adjustment.trust()),
			Component.translatable(TEXT + "price_discount", data.discount()),
			Component.translatable(TEXT + "price_limit"));
	}
	private void action(MarketPayloads.Kind kind, UUID quote, int lots) {
		// Nothing is sent during the UI test tour, after closing, while a request is pending
		// (except CLOSE), or when the server cannot receive the action payload.
		if (UiTestTour.active() || closed || waiting && kind != MarketPayloads.Kind.CLOSE
			|| !ClientPlayNetworking.canSend(MarketPayloads.Action.ID)) return;
		// The request carries the revision the player was looking at along with the session.
		ClientPlayNetworking.send(new MarketPayloads.Action(session(), data.revision(), kind, quote, lots));
		// CLOSE never waits for an answer; other kinds block input until updateData accepts the
		// reply.
		if (kind != MarketPayloads.Kind.CLOSE) waiting = true;
	}
	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		// Only mouse button index 1 is handled here; other buttons go to the superclass.
		if (click.button() != 1) return super.handleMouseClicked(click, doubled);
		int x = responsiveMouseX(click.x(), W, H), y = responsiveMouseY(click.y(), W, H);
		// Iterates a copy so an action cannot disturb the loop; a click inside any control is
		// consumed even when that control is disabled.
		for (Control control : List.copyOf(controls)) if (within(x, y, control.x, control.y, control.width, control.height)) {
			if (control.enabled) control.action.run(); return true;
		}
		int l = (width - W) / 2, t = (height - H) / 2;
		// A click on the left part of a row selects it for the details panel and returns to the
		// first details page.
		for (int i = goodsPage * PAGE_SIZE; i < Math.min(data.rows().size(), (goodsPage + 1) * PAGE_SIZE); i++)
			if (within(x, y, l + 33, t + 132 + (i % PAGE_SIZE) * 31, 201, 29)) { detail = i; detailPage = 0; return true; }
		return false;
	}
	@Override public void onClose() { detail = -1; closeSession(); super.onClose(); }
	/**
	 * Both onClose and removed call closeSession, and the closed flag lets only the first call
	 * send CLOSE.
	 */
	@Override public void removed() { closeSession(); super.removed(); }
	/**
	 * closed is set even when action sent nothing, so a later call does not try again.
	 */
	private void closeSession() { if (!closed) { action(MarketPayloads.Kind.CLOSE, MarketPayloads.NONE, data.lots()); closed = true; remember(); } }
	// Keeps only the 32 most recently closed sessions.
	private void remember() { CLOSED.add(session()); while (CLOSED.size() > 32) CLOSED.remove(CLOSED.iterator().next()); }
	/**
	 * Half-open test: the right and bottom edges count as outside.
	 */
	private static boolean within(int x, int y, int left, int top, int width, int height) { return x >= left && x < left + width && y >= top && y < top + height; }
	private int owned(ItemStack commodity) {
		if (UiTestTour.active()) return 64;
		if (minecraft == null || minecraft.player == null) return 0; int count = 0;
		// Sums the first 36 inventory slots whose item and components both match, across any
		// number of stacks.
		for (int slot = 0; slot < 36; slot++) { ItemStack stack = minecraft.player.getInventory().getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, commodity)) count += stack.getCount(); }
		return count;
	}
}
