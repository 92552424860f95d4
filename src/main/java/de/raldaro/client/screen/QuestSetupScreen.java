/*
 * Shows a panel where the player reviews shared world quest settings and six personal display
 * toggles, and then saves them or closes. Each render pass redraws every widget and rebuilds the
 * list of clickable controls, and the mouse handler tests clicks against that list. Saving writes
 * the personal part to the client config, sends a preferences payload and then a Save payload, and
 * sets a pending flag. That flag stays set until update() is called with a fresh view. Closing
 * without saving sends a Save that carries no changes.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.config.VillageQuestClientConfig;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class QuestSetupScreen extends CompatScreen {
	private static final int W = 560;
	private static final int H = 344;

	private static final int INK = 0xFF493721;

	/**
	 * A clickable rectangle with half-open bounds: x=18 and w=242 cover mouse x from 18 up to 259.
	 */
	private record Control(int x, int y, int w, int h, Runnable action) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	private QuestSetupPayloads.View view;
	private WorldQuestSettings settings;
	// tracker, minimap, quest notifications, caravan notifications, sounds, speech bubbles
	private final boolean[] personal = new boolean[6];
	/**
	 * Only enabled buttons are added, so a click can only reach what the last frame drew as
	 * enabled.
	 */
	private final List<Control> controls = new ArrayList<>();
	/**
	 * Set once both payloads are sent and cleared only by update(). While it is set, every button
	 * is disabled and onClose does nothing.
	 */
	private boolean pending;
	private String localError = "";

	public QuestSetupScreen(QuestSetupPayloads.View view) {
		super(Component.translatable("screen.village-quest.setup.title"));
		update(view);
	}

	/**
	 * The server's settings are copied as an editable draft. Tracker and minimap come from the
	 * server view, and the other four toggles come from the local client config.
	 */
	public void update(QuestSetupPayloads.View next) {
		view = next;
		settings = next.settings();
		pending = false;
		localError = "";
		var p = VillageQuestClientConfig.get().presentation();
		personal[0] = next.tracker();
		personal[1] = next.minimap();
		personal[2] = p.questNotifications();
		personal[3] = p.caravanNotifications();
		personal[4] = p.sounds();
		personal[5] = p.speechBubbles();
	}

	private static String tr(String suffix, Object... args) {
		return Component.translatable("screen.village-quest.setup." + suffix, args).getString();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		float scale = beginResponsivePanel(g, W, H);
		try {
			controls.clear();
			// Coordinates are in unscaled panel space, and the mouse position is converted the
			// same way so hit tests line up with what is drawn.
			int x = (width - W) / 2, y = (height - H) / 2;
			int mx = responsiveMouseX(mouseX, W, H), my = responsiveMouseY(mouseY, W, H);
			g.fill(x, y, x + W, y + H, 0xFF604125);
			VillageUiTheme.drawPaper(g, x + 3, y + 3, W - 6, H - 6);
			VillageUiTheme.drawStringScaled(g, font, tr(view.firstRun() ? "title" : "settings"), x + 18, y + 14, INK,
					1.20f);
			button(g, x + W - 33, y + 9, 22, 20, "\u00d7", !pending, mx, my, this::onClose);
			VillageUiTheme.drawWrappedScaled(g, font, tr(view.firstRun() ? "intro" : "edit_intro"), x + 18, y + 37, 520,
					INK, 0.80f, 3);

			VillageUiTheme.drawStringScaled(g, font, tr("world"), x + 18, y + 76, INK, 0.95f);
			VillageUiTheme.drawStringScaled(g, font, tr("personal"), x + 294, y + 76, INK, 0.95f);
			g.fill(x + 278, y + 75, x + 279, y + 264, 0x554F321B);

			String[] keys = {"calendar", "profile", "cooldown", "caravans"};
			String[] values = {
					tr(settings.minecraftCalendar() ? "minecraft" : "realtime"),
					tr("profile." + settings.profile().name().toLowerCase(Locale.ROOT)),
					tr(settings.storyCooldown() ? "on" : "off"),
					tr("caravans." + settings.caravans().name().toLowerCase(Locale.ROOT))
			};
			for (int i = 0; i < keys.length; i++) {
				int row = y + 98 + i * 40, index = i;
				VillageUiTheme.drawStringScaled(g, font, tr(keys[i]), x + 18, row, INK, 0.80f);
				button(g, x + 18, row + 11, 242, 23, values[i], view.editable() && !pending, mx, my,
						() -> cycle(index));
				// The hover area spans the label and the button, from row to row+34.
				if (mx >= x + 18 && mx < x + 260 && my >= row && my < row + 34) {
					var tip = new ArrayList<Component>();
					tip.add(Component.translatable("screen.village-quest.setup." + keys[i] + ".help"));
					if (!view.editable())
						tip.add(Component.translatable("screen.village-quest.setup.locked_help"));
					g.setTooltipForNextFrame(font, tip, mx, my);
				}
			}
			String[] toggles = {"tracker", "minimap", "quest_notifications", "caravan_notifications", "sounds", "speech"};
			for (int i = 0; i < toggles.length; i++) {
				int index = i;
				button(g, x + 294, y + 98 + i * 27, 248, 23,
						tr(toggles[i]) + ": " + tr(personal[i] ? "on" : "off"), !pending, mx, my,
						() -> personal[index] = !personal[index]);
			}
			// The first match wins: a local error, then a positive server status code, then the
			// saving notice, then the scope text. The text is red whenever either kind of error is
			// shown.
			String status = !localError.isEmpty() ? localError
					: view.status() > 0 ? tr("error." + view.status())
							: pending ? tr("saving")
									: view.editable() ? tr("world_scope") : tr("locked");
			VillageUiTheme.drawWrappedScaled(g, font, status, x + 18, y + 269, W - 36,
					localError.isEmpty() && view.status() <= 0 ? INK : 0xFF9A372C, 0.78f, 3);
			button(g, x + 18, y + 310, 258, 23, tr("defaults"), !pending, mx, my, this::recommended);
			button(g, x + 289, y + 310, 253, 23, tr("save"), !pending, mx, my, this::save);
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	private void cycle(int index) {
		// Each case builds a new record that differs in one field only. Index 3, and any other
		// index, falls to the default case.
		settings = switch (index) {
			case 0 -> new WorldQuestSettings(!settings.minecraftCalendar(), settings.profile(),
					settings.storyCooldown(), settings.caravans());
			// Adding one modulo 3 wraps around, so ordinal 2 becomes 0.
			case 1 -> new WorldQuestSettings(settings.minecraftCalendar(),
					VillageQuestServerConfig.AdventureProfile.values()[(settings.profile().ordinal() + 1) % 3],
					settings.storyCooldown(), settings.caravans());
			case 2 -> new WorldQuestSettings(settings.minecraftCalendar(), settings.profile(),
					!settings.storyCooldown(), settings.caravans());
			default -> new WorldQuestSettings(settings.minecraftCalendar(), settings.profile(),
					settings.storyCooldown(),
					VillageQuestServerConfig.CaravanVisualMode.values()[(settings.caravans().ordinal() + 1) % 3]);
		};
	}

	/**
	 * World settings are reset only when the view is editable. The personal toggles are always
	 * reset, and the result is saved at once.
	 */
	private void recommended() {
		if (view.editable())
			settings = WorldQuestSettings.recommended();
		var defaults = VillageQuestClientConfig.Presentation.recommended();
		personal[0] = defaults.tracker();
		personal[1] = defaults.minimap();
		personal[2] = defaults.questNotifications();
		personal[3] = defaults.caravanNotifications();
		personal[4] = defaults.sounds();
		personal[5] = defaults.speechBubbles();
		save();
	}

	private void save() {
		// Returns silently while a save is in flight or when the server cannot receive Save, so
		// nothing is stored.
		if (pending || !ClientPlayNetworking.canSend(QuestSetupPayloads.Save.ID))
			return;
		var presentation = new VillageQuestClientConfig.Presentation(personal[0], personal[1],
				personal[2], personal[3], personal[4], personal[5]);
		// The local write comes first. If it fails, the error is shown, nothing is sent and
		// pending stays false.
		if (!VillageQuestClientConfig.get().savePresentation(presentation)) {
			localError = tr("local_error");
			return;
		}
		// This payload carries tracker, quest notifications, caravan notifications and sounds plus
		// the stored volume. Minimap and speech bubbles are not part of it.
		ClientPlayNetworking.send(new Payloads.ClientPreferencesPayload(personal[0], personal[2],
				personal[3], personal[4], VillageQuestClientConfig.get().questProgressSoundVolume()));
		pending = true;
		// The world-change flag is true only when the view is editable and the draft differs from
		// the server's settings. A locked or unchanged draft is therefore not submitted as a
		// change.
		ClientPlayNetworking.send(new QuestSetupPayloads.Save(view.session(), true,
				view.editable() && !settings.equals(view.settings()), settings, personal[0],
				personal[1]));
	}

	private void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
			int mx, int my, Runnable action) {
		var control = new Control(x, y, w, h, action);
		VillageUiTheme.drawButton(g, font, x, y, w, h, label, enabled, control.contains(mx, my),
				false);
		if (enabled)
			controls.add(control);
	}

	@Override
	protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		// Only clicks with button index 1 are matched against controls.
		if (click.button() != 1)
			return super.handleMouseClicked(click, doubled);
		int mx = responsiveMouseX(click.x(), W, H), my = responsiveMouseY(click.y(), W, H);
		// Iterates over a snapshot, and the first control in draw order that contains the point
		// handles the click.
		for (var control : List.copyOf(controls)) {
			if (control.contains(mx, my)) {
				control.action.run();
				return true;
			}
		}
		return super.handleMouseClicked(click, doubled);
	}

	@Override
	public void onClose() {
		if (pending)
			return;
		// Sends the server's own settings with both flags false so the session ends without
		// applying anything.
		if (ClientPlayNetworking.canSend(QuestSetupPayloads.Save.ID))
			ClientPlayNetworking.send(new QuestSetupPayloads.Save(view.session(), false, false,
					view.settings(), personal[0], personal[1]));
		super.onClose();
	}
}
