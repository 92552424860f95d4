package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * A wayshrine: its name, the destinations with a travel button each (the destination's index goes
 * back with the shrine's position), and for its owner a name field with a rename button.
 */
public final class WayshrineScreen extends PanelScreen {
	/** The shrine's position and name, whether the player owns it, and where it leads. */
	public record WayshrineData(BlockPos shrine, Component name, boolean owner,
			List<Payloads.TradeRouteNodeData> destinations) {
		public WayshrineData {
			// Stores a fixed position, so a later change to a mutable BlockPos cannot move the
			// shrine.
			shrine = shrine.immutable();
			// An unmodifiable copy; List.copyOf throws on null elements.
			destinations = List.copyOf(destinations);
		}
	}

	private static final int ROW = 24;
	private WayshrineData data;
	private EditBox nameField;

	public WayshrineScreen(WayshrineData data) {
		super(Component.translatable("screen.village-quest.wayshrine.title"), 400, 280, "atlas", 48, true);
		this.data = data;
	}

	@Override protected void init() {
		// Non-owners get no name field; nameField stays null, and layout and drawWidgets check for
		// that.
		if (!data.owner()) return;
		// Places the panel first, so panel.x and panel.y are set before the field is positioned.
		panel.place(width, height);
		nameField = new EditBox(font, panel.x + 20, panel.y + panel.height - 32, 240, 18,
			Component.translatable("screen.village-quest.wayshrine.name"));
		nameField.setMaxLength(48);
		nameField.setValue(data.name().getString());
		addRenderableWidget(nameField);
	}

	@Override protected boolean suppressInventoryKeyClose() {
		// While the name is being typed, the inventory key does not close the screen.
		return nameField != null && nameField.isFocused();
	}

	@Override void layout() {
		List<Payloads.TradeRouteNodeData> destinations = data.destinations();
		// At most seven rows; the last row starts at 56 + 6 * 24 = 200.
		for (int index = 0; index < Math.min(destinations.size(), 7); index++) {
			Payloads.TradeRouteNodeData destination = destinations.get(index);
			panel.button(panel.width - 116, 56 + index * ROW + 2, 96, 18, Component.translatable("screen.village-quest.wayshrine.travel"),
				destination.visited(), true,
				() -> UiTestTour.send(new VillageNetworkPayloads.WayshrineTravelPayload(data.shrine(), destination.index())));
		}
		if (data.owner() && nameField != null)
			panel.button(panel.width - 132, panel.height - 32, 112, 18, Component.translatable("screen.village-quest.wayshrine.rename"),
				!nameField.getValue().isBlank(), false,
				() -> UiTestTour.send(new VillageNetworkPayloads.WayshrineRenamePayload(data.shrine(), nameField.getValue().strip())));
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, data.name(), 20, 42, 360, PlainPanel.MUTED);
		if (data.destinations().isEmpty())
			panel.text(g, font, Component.translatable("screen.village-quest.wayshrine.no_destinations"), 20, 62, 360, 0xFFF1D8A2);
		for (int index = 0; index < Math.min(data.destinations().size(), 7); index++) {
			Payloads.TradeRouteNodeData destination = data.destinations().get(index);
			int rowY = 56 + index * ROW;
			VillageUiTheme.drawCard(g, panel.x + 16, panel.y + rowY, panel.width - 32, ROW - 2, false, destination.home());
			panel.text(g, font, destination.name(), 24, rowY + 7, 200, PlainPanel.INK);
			panel.text(g, font, Component.literal(destination.x() + ", " + destination.z()), 210, rowY + 7, 70, PlainPanel.MUTED);
		}
	}

	/** The name field, and over it the paper with the name as typed. */
	@Override void drawWidgets(GuiGraphics g, int mouseX, int mouseY, float delta) {
		super.drawWidgets(g, mouseX, mouseY, delta);
		if (nameField != null) {
			// Drawn after the widgets, so the paper covers the field's own look. The text sits 4
			// px in and 5 px down inside the 18 px box.
			VillageUiTheme.drawPaper(g, panel.x + 20, panel.y + panel.height - 32, 240, 18);
			panel.text(g, font, Component.literal(nameField.getValue()), 24, panel.height - 27, 232, PlainPanel.INK);
		}
	}
}
