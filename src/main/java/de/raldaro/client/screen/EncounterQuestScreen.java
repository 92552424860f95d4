/*
 * Renders a server-supplied encounter quest offer as a panel with scrollable dialogue, objective
 * and rules text, a fixed reward strip and accept and decline buttons. Each render rebuilds the
 * clickable controls list, which the mouse and keyboard handlers then use until the next frame.
 * Choosing a button sends an action packet for the view's session and sets a pending flag that
 * blocks further input until update() delivers the next view. Closing the screen always tries to
 * send action 0 for the same session.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.JournalV3Visuals;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.EncounterQuestPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EncounterQuestScreen extends CompatScreen {
	/**
	 * Panel size; TOP and BOTTOM are vertical offsets from the panel top that bound the scrollable
	 * text area.
	 */
	static final int W = 430, H = 340, TOP = 76, BOTTOM = 225;
	private EncounterQuestPayloads.View view;
	/**
	 * maxScroll is only recomputed in render, so the scroll handlers clamp against the previous
	 * frame's range; focus indexes into controls.
	 */
	private int scroll, maxScroll, focus;
	/**
	 * Set once an action is sent and cleared only by update(); while set, buttons draw inactive
	 * and clicks and keys do nothing.
	 */
	private boolean pending;
	/**
	 * Cleared and refilled on every render, so hit tests always use the button rectangles of the
	 * last drawn frame.
	 */
	private final List<Control> controls = new ArrayList<>();

	private record Control(int x, int y, int w, int h, Runnable action) {
		/**
		 * Half-open bounds: with x=10 and w=5, columns 10 to 14 hit and 15 does not.
		 */
		boolean contains(int mx, int my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	public EncounterQuestScreen(EncounterQuestPayloads.View view) {
		super(view.name());
		this.view = view;
	}

	public UUID session() {
		return view.session();
	}

	/**
	 * Clearing pending here re-enables the buttons once the server answers with a fresh view.
	 */
	public void update(EncounterQuestPayloads.View next) {
		view = next;
		pending = false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private static String tr(String key) {
		return Component.translatable("quest.village-quest.encounter." + key).getString();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		// endResponsivePanel runs in the finally block, so the scale is undone even if drawing
		// throws.
		float scale = beginResponsivePanel(g, W, H);
		try {
			int x = (width - W) / 2, y = (height - H) / 2;
			// The mouse is mapped into panel coordinates so hover tests match the Control
			// rectangles built below.
			int mx = responsiveMouseX(mouseX, W, H);
			int my = responsiveMouseY(mouseY, W, H);
			controls.clear();
			KingdomUiAssets.panel(g, x, y, W, H);
			JournalV3Visuals.titlePlate(g, x + 85, y + 4, 260);
			JournalV3Visuals.centeredHeading(g, font, view.name().getString(), x + 94, y + 12, 242, 1.05F,
					0xFF2D1B12);
			JournalV3Visuals.centeredHeading(g, font, view.title().getString(), x + 30, y + 47, 370, 1, 0xFF2D1B12);
			JournalV3Visuals.paper(g, x + 24, y + TOP, 382, BOTTOM - TOP);
			// The finally block disables the scissor so the reward strip and buttons drawn
			// afterwards are not clipped.
			g.enableScissor(x + 30, y + TOP + 6, x + W - 30, y + BOTTOM - 6);
			int end;
			try {
				// Text starts 10 px below TOP and moves up by scroll; each paragraph call returns
				// the y below its last line, so the next one chains on.
				int at = y + TOP + 10 - scroll;
				at = paragraph(g, view.dialogue(), x + 34, at, 362, 0.9f, 0xFF2D1B12) + 11;
				at = paragraph(g, view.objective(), x + 34, at, 362, 0.95f, 0xFF245A56) + 8;
				at = paragraph(g, view.rules(), x + 34, at, 362, 0.85f, 0xFF2D1B12);
				end = at;
			} finally {
				g.disableScissor();
			}
			// end + scroll is the unscrolled text bottom; if the text runs 50 px past the limit at
			// scroll 0, maxScroll is 50, and the clamp pulls scroll back when a new view is
			// shorter.
			maxScroll = Math.max(0, end + scroll - (y + BOTTOM - 10));
			scroll = Math.clamp(scroll, 0, maxScroll);
			if (maxScroll > 0) {
				int track = BOTTOM - TOP - 12;
				// The thumb is proportional to the visible share: track is 137 px, so maxScroll
				// 137 gives 137*137/274 = 68 px, never under 16.
				int thumb = Math.max(16, track * track / (track + maxScroll));
				int at = y + TOP + 6 + (track - thumb) * scroll / maxScroll;
				g.fill(x + W - 29, at, x + W - 27, at + thumb, 0xFF326D66);
			}
			JournalV3Visuals.paper(g, x + 24, y + BOTTOM + 7, 382, 57);
			paragraph(g, view.reward(), x + 32, y + BOTTOM + 12, 366, 0.75f, 0xFF2D1B12);
			g.renderItem(new ItemStack(Items.EMERALD), x + 34, y + BOTTOM + 37);
			g.renderItem(new ItemStack(Items.EXPERIENCE_BOTTLE), x + 200, y + BOTTOM + 37);
			// Reward amounts as text next to the icons.
			VillageUiTheme.drawStringScaled(g, font,
					Component.translatable("quest.village-quest.encounter.reward_items", view.emeralds()).getString(),
					x + 54, y + BOTTOM + 41, 0xFF2D1B12, 0.8f);
			VillageUiTheme.drawStringScaled(g, font,
					Component.translatable("quest.village-quest.encounter.reward_levels", view.levels()).getString(),
					x + 220, y + BOTTOM + 41, 0xFF2D1B12, 0.8f);
			// Accept (3) and decline (4).
			List<Integer> actions = List.of(3, 4);
			// Buttons split the inner width evenly: (430 - 52 - 7) / 2 = 185 px each.
			int gap = 7, bw = (W - 52 - gap * (actions.size() - 1)) / actions.size();
			for (int i = 0; i < actions.size(); i++) {
				int action = actions.get(i);
				String label = tr(action == 4 ? "decline" : "accept");
				int bx = x + 26 + i * (bw + gap), by = y + H - 43;
				Control c = new Control(bx, by, bw, 25, () -> act(action));
				controls.add(c);
				// Highlighted on hover or when its index matches the keyboard focus.
				VillageUiTheme.drawButton(g, font, bx, by, bw, 25, "", !pending, c.contains(mx, my) || focus == i, false);
				// Labels shrink to fit bw - 10 with a cap of 0.85; Math.max guards against a
				// zero-width label.
				float ts = Math.min(0.85f, (bw - 10f) / Math.max(1, font.width(label)));
				VillageUiTheme.drawStringScaled(g, font, label, bx + (bw - font.width(label) * ts) / 2f,
						by + (25f - font.lineHeight * ts) / 2f, 0xFFF7E8CB, ts);
			}
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	/**
	 * Wraps text to width, draws each line and returns the y just below the block; step is at
	 * least 10, e.g. line height 9 at scale 0.9 gives round(10.8) = 11.
	 */
	private int paragraph(GuiGraphics g, Component text, int x, int y, int width, float scale, int color) {
		List<String> lines = VillageUiTheme.wrapScaledLines(font, text.getString(), width, scale);
		int step = Math.max(10, Math.round((font.lineHeight + 3) * scale));
		for (int i = 0; i < lines.size(); i++)
			VillageUiTheme.drawStringScaled(g, font, lines.get(i), x, y + i * step, color, scale);
		return y + lines.size() * step;
	}

	private void act(int action) {
		// Ignored while an action is pending, during UiTestTour, or when the server cannot receive
		// the packet; pending is set before sending so repeated input sends once.
		if (pending || UiTestTour.active() || !ClientPlayNetworking.canSend(EncounterQuestPayloads.Action.ID))
			return;
		pending = true;
		ClientPlayNetworking.send(new EncounterQuestPayloads.Action(view.session(), action));
	}

	@Override
	protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1)
			return super.handleMouseClicked(click, doubled);
		int mx = responsiveMouseX(click.x(), W, H);
		int my = responsiveMouseY(click.y(), W, H);
		if (!pending)
			for (Control c : List.copyOf(controls))
				if (c.contains(mx, my)) {
					c.action.run();
					return true;
				}
		return super.handleMouseClicked(click, doubled);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// Each wheel step moves 22 px, bounded by the last rendered maxScroll.
		scroll = Math.clamp(scroll - (int) (vertical * 22), 0, maxScroll);
		return true;
	}

	/**
	 * Keyboard control: cycle the focused control, activate it, scroll the
	 * encounter text or jump to its top or bottom.
	 */
	@Override
	public boolean keyPressed(KeyEvent key) {
		if (key.key() == 43 && !controls.isEmpty()) {
			// Focus wraps around through the modulo.
			focus = (focus + 1) % controls.size();
			return true;
		}
		if (key.key() == 40 || key.key() == 88) {
			// The bounds check matters because controls is empty before the first render.
			if (!pending && focus < controls.size()) {
				controls.get(focus).action().run();
				return true;
			}
		}
		if (key.key() == 81 || key.key() == 78) {
			// Both keys in each pair scroll 40 px.
			scroll = Math.min(maxScroll, scroll + 40);
			return true;
		}
		if (key.key() == 82 || key.key() == 75) {
			scroll = Math.max(0, scroll - 40);
			return true;
		}
		if (key.key() == 74) {
			scroll = 0;
			return true;
		}
		if (key.key() == 77) {
			scroll = maxScroll;
			return true;
		}
		return super.keyPressed(key);
	}

	// Closing the screen sends action 0 to the server.
	@Override
	public void onClose() {
		// This is sent regardless of pending, so closing after accepting or declining still sends
		// action 0.
		if (ClientPlayNetworking.canSend(EncounterQuestPayloads.Action.ID))
			ClientPlayNetworking.send(new EncounterQuestPayloads.Action(view.session(), 0));
		super.onClose();
	}
}
