/*
 * Shows a reward-choice panel for one quest session: a left card with the quest artwork and a
 * note, one tab per reward option, a paged preview of the selected option, and Later and Confirm
 * buttons. Rendering and click handling use the same layout, measured from the centred panel
 * origin. Both use mouse positions mapped through the responsive scaling helpers. The selected tab
 * and preview page persist between frames; render clamps the page and clicks change it. Confirming
 * marks the screen submitted, sends the chosen option id with the session and returns to the
 * parent screen.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.QuestArtwork;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.RewardPayloads;
import de.raldaro.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Lets the player pick one reward option or postpone the choice. */
public final class VanillaRewardScreen extends CompatScreen {
	/**
	 * Panel size in unscaled layout units; every other offset below is relative to the panel's
	 * top-left corner.
	 */
	private static final int PANEL_WIDTH = 416;
	private static final int PANEL_HEIGHT = 264;
	/**
	 * Left edge, top and total width of the option tab strip, which the tabs divide evenly.
	 */
	private static final int CHOICES_X = 146;
	private static final int CHOICES_Y = 78;
	private static final int CHOICES_WIDTH = 250;
	/**
	 * Top of the Later and Confirm buttons, shared by render and the click hit tests so both stay
	 * aligned.
	 */
	private static final int BUTTON_Y = 229;
	private static final int BUTTON_HEIGHT = 18;

	private final RewardPayloads.View data;
	/**
	 * Screen shown again after confirming or closing; it can be replaced through the setter below.
	 */
	private Screen parent;
	/**
	 * Index into data.choices() of the option whose preview is shown; it starts at the preferred
	 * option.
	 */
	private int selected;
	/**
	 * Zero-based preview page of the selected option, reset to 0 whenever another tab is picked.
	 */
	private int page;
	/**
	 * Set once the choice is sent; after that every button is drawn disabled and clicks return
	 * false immediately.
	 */
	private boolean submitted;

	@Override
	protected float panelSizeFactor() { return super.panelSizeFactor() * .85f; }
	public Screen parent() { return this.parent; }
	public void parent(Screen value) { this.parent = value; }

	public VanillaRewardScreen(RewardPayloads.View data, Screen parent) {
		super(Component.translatable("reward.village-quest.choose"));
		this.data = data;
		this.parent = parent;
		// Picks the preferred option by id; if several match, the last one wins, and if none
		// matches the selection stays at 0.
		for (int index = 0; index < data.choices().size(); index++)
			if (data.choices().get(index).id().equals(data.preferred())) selected = index;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		VillageUiTheme.drawScreenShade(g, width, height);
		float panelScale = beginResponsivePanel(g, PANEL_WIDTH, PANEL_HEIGHT);
		// The try/finally makes endResponsivePanel run for every beginResponsivePanel, even if
		// drawing throws.
		try {
		int x = (width - PANEL_WIDTH) / 2;
		int y = (height - PANEL_HEIGHT) / 2;
		// Raw mouse coordinates are mapped into panel space so hover tests match the scaled panel.
		int uiMouseX = responsiveMouseX(mouseX, PANEL_WIDTH, PANEL_HEIGHT);
		int uiMouseY = responsiveMouseY(mouseY, PANEL_WIDTH, PANEL_HEIGHT);
		VillageUiTheme.drawBoard(g, x, y, PANEL_WIDTH, PANEL_HEIGHT);
		VillageUiTheme.drawTitle(g, font, title.getString(), "quests", x + 64, y + 5, 288);

		VillageUiTheme.drawPaper(g, x + 20, y + 78, 118, 143);
		// Uses the quest's large illustration only when its motif has one; otherwise a 32 px
		// quests icon is drawn.
		var artwork = QuestArtwork.forQuest(data.key(), null).filter(QuestArtwork.Motif::hasIllustration);
		if (artwork.isPresent())
			JournalV3Visuals.illustration(g, artwork.get().largeTexture(), x + 28, y + 88, 102, 38);
		else VillageUiTheme.drawIcon(g, VillageUiTheme.icon("quests"), x + 63, y + 91, 32);
		var baseKeptLines = font.split(Component.translatable("reward.village-quest.base_kept"), 125);
		int baseKeptY = y + 135;
		for (var line : baseKeptLines) {
			var pose = g.pose();
			pose.pushMatrix();
			pose.scale(.8f, .8f);
			// The pose is scaled by 0.8, so the position is divided by 0.8 to land at x + 29 after
			// scaling; for x = 100 that is round(161.25) = 161, drawn at about 128.8.
			g.unwrap().text(font, line, Math.round((x + 29) / .8f), Math.round(baseKeptY / .8f), 0xff5b4635, false);
			pose.popMatrix();
			baseKeptY += 8;
		}
		// Hovering anywhere on the left card shows the whole note as a tooltip.
		if (within(uiMouseX, uiMouseY, x + 20, y + 78, 118, 143))
			g.setTooltipForNextFrame(font, Component.translatable("reward.village-quest.base_kept"), uiMouseX, uiMouseY);

		VillageUiTheme.drawPaper(g, x + CHOICES_X, y + 106, CHOICES_WIDTH, 115);
		for (int index = 0; index < data.choices().size(); index++) {
			// Tabs are placed at tabWidth() steps and each is drawn 4 px narrower to leave a gap;
			// for example, 3 options give 83 px steps and 79 px buttons.
			int tab_x = x + CHOICES_X + index * tabWidth();
			var choice = data.choices().get(index);
			String label = Component.translatable("reward.village-quest.option." + choice.id()).getString();
			boolean hover = within(uiMouseX, uiMouseY, tab_x, y + CHOICES_Y, tabWidth() - 4, 22);
			VillageUiTheme.drawButton(g, font, tab_x, y + CHOICES_Y, tabWidth() - 4, 22, label,
				!submitted, hover, selected == index);
			if (hover) g.setTooltipForNextFrame(font, Component.literal(label), uiMouseX, uiMouseY);
		}
		// The preview needs at least one option, because drawChoice indexes choices by selected.
		if (!data.choices().isEmpty()) drawChoice(g, x, y, uiMouseX, uiMouseY);

		VillageUiTheme.drawPaper(g, x + 20, y + BUTTON_Y - 4, 376, 26);
		KingdomUiAssets.closeButton(g, x, y, PANEL_WIDTH, PANEL_HEIGHT,
			KingdomUiAssets.closeBounds(x, y, PANEL_WIDTH, PANEL_HEIGHT).contains(uiMouseX, uiMouseY));
		VillageUiTheme.drawButton(g, font, x + 20, y + BUTTON_Y, 118, BUTTON_HEIGHT,
			Component.translatable("reward.village-quest.later").getString(),
			!submitted, within(uiMouseX, uiMouseY, x + 20, y + BUTTON_Y, 118, BUTTON_HEIGHT), false);
		// Confirm is enabled only while nothing has been submitted and at least one option exists.
		VillageUiTheme.drawButton(g, font, x + CHOICES_X, y + BUTTON_Y, CHOICES_WIDTH, BUTTON_HEIGHT,
			Component.translatable("reward.village-quest.confirm").getString(),
			!submitted && !data.choices().isEmpty(), within(uiMouseX, uiMouseY, x + CHOICES_X, y + BUTTON_Y, CHOICES_WIDTH, BUTTON_HEIGHT), true);
		} finally {
			endResponsivePanel(g, panelScale);
		}
	}

	/**
	 * When RewardPreview yields rows, the selected option is drawn as item rows, three per page at
	 * 26 px spacing. Otherwise its text lines are wrapped to 224 px and drawn six per page at 12
	 * px spacing.
	 */
	private void drawChoice(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
		var choice = data.choices().get(selected);
		var rows = RewardPreview.rows(choice);
		int pages = pageCount();
		// Clamps the page into 0..pages-1 each frame, so a page left over from a longer option
		// cannot index past the rows.
		page = Math.max(0, Math.min(page, pages - 1));
		if (!rows.isEmpty()) {
			int first = page * 3;
			int last = Math.min(rows.size(), first + 3);
			for (int index = first; index < last; index++) {
				var row = rows.get(index);
				ItemStack stack = previewStack(row);
				// Currency rows use a translated unit name with a .one or .other suffix chosen by
				// count; other rows use the stack's own name.
				Component display = row.currency().isEmpty() ? stack.getHoverName() :
					Component.translatable("text.village-quest.currency.unit." + row.currency()
						+ (row.count() == 1 ? ".one" : ".other"));
				String label = row.count() + " × " + display.getString();
				int reward_y = y + 118 + (index - first) * 26;
				drawItem(g, stack, x + 158, reward_y, 1f);
				VillageUiTheme.drawStringScaled(g, font, VillageUiTheme.ellipsize(font, label, 258),
					x + 182, reward_y + 5, 0xff2d1b12, .8f);
				// The tooltip shows the option's detail lines, or just the row label when the
				// option has none.
				if (within(mouseX, mouseY, x + 154, reward_y, 230, 24))
					g.setTooltipForNextFrame(font, choice.lines().isEmpty() ? List.of(Component.literal(label)) : choice.lines(), mouseX, mouseY);
			}
		} else {
			var lines = choice.lines().stream().flatMap(line -> font.split(line, 224).stream()).toList();
			int first = page * 6;
			for (int index = first; index < Math.min(lines.size(), first + 6); index++)
				g.unwrap().text(font, lines.get(index), x + 158, y + 117 + (index - first) * 12, 0xff5b4635, false);
		}
		// The pager button appears only with two or more pages and shows the one-based page, for
		// example 2/3.
		if (pages > 1)
			VillageUiTheme.drawButton(g, font, x + 346, y + 202, 42, 15, (page + 1) + "/" + pages,
				!submitted, within(mouseX, mouseY, x + 346, y + 202, 42, 15), false);
	}

	/**
	 * Width of one tab slot; Math.max keeps an empty choice list from dividing by zero.
	 */
	private int tabWidth() {
		return CHOICES_WIDTH / Math.max(1, data.choices().size());
	}

	/**
	 * Counts preview pages by rounding up: (rows + 2) / 3 for item rows, so 7 rows give 3 pages,
	 * or (wrapped lines + 5) / 6 for text, so 13 lines give 3; never below 1. It uses the same 224
	 * px wrap as drawChoice.
	 */
	private int pageCount() {
		if (data.choices().isEmpty()) return 1;
		var choice = data.choices().get(selected);
		var rows = RewardPreview.rows(choice);
		return Math.max(1, rows.isEmpty()
			? (choice.lines().stream().mapToInt(line -> font.split(line, 224).size()).sum() + 5) / 6
			: (rows.size() + 2) / 3);
	}

	/**
	 * Tests hit areas in a fixed order: close, tabs, pager, then the two bottom buttons; only
	 * clicks with button index 1 are handled, and none once submitted.
	 */
	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean wasDoubleClick) {
		if (submitted || click.button() != 1) return false;
		int mouseX = responsiveMouseX(click.x(), PANEL_WIDTH, PANEL_HEIGHT);
		int mouseY = responsiveMouseY(click.y(), PANEL_WIDTH, PANEL_HEIGHT);
		int x = (width - PANEL_WIDTH) / 2, y = (height - PANEL_HEIGHT) / 2;
		if (KingdomUiAssets.closeBounds(x, y, PANEL_WIDTH, PANEL_HEIGHT).contains(mouseX, mouseY))
		{ onClose(); return true; }
		for (int index = 0; index < data.choices().size(); index++)
			if (within(mouseX, mouseY, x + CHOICES_X + index * tabWidth(), y + CHOICES_Y, tabWidth() - 4, 22)) {
				selected = index;
				page = 0;
				return true;
			}
		if (pageCount() > 1 && within(mouseX, mouseY, x + 346, y + 202, 42, 15)) {
			// Advancing wraps from the last page back to the first.
			page = (page + 1) % pageCount();
			return true;
		}
		// While the UI test tour is active, the Later and Confirm areas consume the click without
		// acting.
		if (UiTestTour.active())
			return within(mouseX, mouseY, x + 20, y + BUTTON_Y, 118, BUTTON_HEIGHT)
				|| within(mouseX, mouseY, x + CHOICES_X, y + BUTTON_Y, CHOICES_WIDTH, BUTTON_HEIGHT);
		if (within(mouseX, mouseY, x + 20, y + BUTTON_Y, 118, BUTTON_HEIGHT)) {
			// The chat hint is posted only when a player exists; the screen closes either way.
			if (minecraft.player != null)
				minecraft.gui.chatListener().handleSystemMessage(
						Component.translatable("reward.village-quest.later_hint").withStyle(ChatFormatting.GOLD), false);
			onClose();
			return true;
		}
		if (!data.choices().isEmpty() && within(mouseX, mouseY, x + CHOICES_X, y + BUTTON_Y, CHOICES_WIDTH, BUTTON_HEIGHT)) {
			// Set before sending so any further click on this screen is ignored.
			submitted = true;
			// The action carries the session and the chosen option's id and goes through
			// UiTestTour.send.
			UiTestTour.send(new RewardPayloads.Action(data.session(), data.choices().get(selected).id()));
			minecraft.gui.setScreen(parent);
			return true;
		}
		return false;
	}

	/**
	 * Half-open hit test: the left and top edges count, the right and bottom edges do not.
	 */
	private static boolean within(int mouseX, int mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}
	@Override public boolean isPauseScreen() { return false; }

	@Override public void onClose() {
		// During the test tour the tour is notified instead of the game returning to the parent
		// screen.
		if (UiTestTour.active()) UiTestTour.closed();
		else minecraft.gui.setScreen(parent);
	}

	/**
	 * Item rows preview their own stack; currency rows show the crown item for "crown" and the
	 * silvermark item for any other currency.
	 */
	private static ItemStack previewStack(RewardPreview.Entry row)
	{
		return row.currency().isEmpty() ? row.stack()
			: new ItemStack(row.currency().equals("crown") ? ModItems.CROWN
				: ModItems.SILVERMARK);
	}

	/**
	 * Translates before scaling so the item's top-left corner stays at (x, y) at any scale; the
	 * push/pop keeps the transform from leaking.
	 */
	private static void drawItem(GuiGraphics g, ItemStack stack, int x, int y, float scale)
	{
		var pose = g.pose();
		pose.pushMatrix();
		pose.translate(x, y);
		pose.scale(scale, scale);
		g.renderItem(stack, 0, 0);
		pose.popMatrix();
	}
}
