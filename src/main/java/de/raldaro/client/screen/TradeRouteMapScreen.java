package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The trade-route map: the places and routes drawn to fit a map box, the routes listed beside it,
 * and for the selected route the pause/resume and survey actions (TradeRouteService: 1 pause, 2
 * survey, 3 close). A button opens the caravan master (its open action, 0).
 */
public final class TradeRouteMapScreen extends PanelScreen {
	private static final int PAUSE = 1, SURVEY = 2, CLOSE = 3;
	private static final int MAP_X = 16, MAP_Y = 44, MAP_W = 260, MAP_H = 230;
	private Payloads.TradeRouteMapPayload data;
	private int selected;
	private boolean masterRequested;

	public TradeRouteMapScreen(Payloads.TradeRouteMapPayload data) {
		super(data.title(), 500, 290, null);
		this.data = data;
	}

	public int session() {
		return data.session();
	}

	public void update(Payloads.TradeRouteMapPayload view) {
		data = view;
		// Keeps the selection on an existing route when the new view has fewer lines; an empty
		// list clamps it to 0.
		selected = Math.clamp(selected, 0, Math.max(0, view.lines().size() - 1));
	}

	/** Whether the caravan master was asked for from this map: its answer opens the caravan master. */
	public boolean masterRequested() {
		return masterRequested;
	}

	@Override void layout() {
		panel.button(388, 28, 96, 18, Component.translatable("screen.village-quest.caravan_master.title"), true, false, () -> {
			// Set before the request goes out, so the answer can be matched to this map when it
			// arrives.
			masterRequested = true;
			// Action 0 is the caravan master's open action; the route index is -1.
			UiTestTour.send(new VillageNetworkPayloads.CaravanMasterActionPayload(data.session(), -1, 0));
		});
		List<Payloads.TradeRouteLineData> lines = data.lines();
		// Only the first six routes get a button: rows are 22 px apart from y 56.
		for (int index = 0; index < Math.min(lines.size(), 6); index++) {
			// The lambda needs an effectively final copy of the loop index.
			int at = index;
			panel.button(288, 56 + index * 22, 196, 20, lines.get(index).name(), true, index == selected, () -> selected = at);
		}
		if (lines.isEmpty()) return;
		// Clamped again, since selected may still point past a shorter list.
		Payloads.TradeRouteLineData line = lines.get(Math.min(selected, lines.size() - 1));
		panel.button(288, panel.height - 32, 96, 18, Component.translatable(line.paused()
				? "screen.village-quest.trade_route.resume" : "screen.village-quest.trade_route.pause"), true, false,
			() -> UiTestTour.send(new Payloads.TradeRouteActionPayload(data.session(), line.index(), PAUSE)));
		panel.button(388, panel.height - 32, 96, 18, Component.translatable("screen.village-quest.trade_route.survey"),
			!line.surveying(), true,
			() -> UiTestTour.send(new Payloads.TradeRouteActionPayload(data.session(), line.index(), SURVEY)));
	}

	/** The map's own frame: the board with the title and subtitle as text, and the close box. */
	@Override void drawFrame(GuiGraphics g, int mx, int my) {
		VillageUiTheme.drawBoard(g, panel.x, panel.y, panel.width, panel.height);
		panel.text(g, font, title, 20, 14, 300, 0xFFF7E8CB);
		panel.text(g, font, data.subtitle(), 20, 28, 300, 0xFFF1D8A2);
		KingdomUiAssets.closeButton(g, panel.x, panel.y, panel.width, panel.height, panel.closeContains(mx, my));
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		drawMap(g);
		if (!data.lines().isEmpty()) {
			Payloads.TradeRouteLineData line = data.lines().get(Math.min(selected, data.lines().size() - 1));
			VillageUiTheme.drawPaper(g, panel.x + 288, panel.y + 192, 196, 62);
			panel.text(g, font, line.status(), 294, 196, 184, PlainPanel.INK);
			panel.text(g, font, line.availability(), 294, 208, 184, PlainPanel.MUTED);
			// While an event runs, its title replaces the cargo line.
			panel.text(g, font, line.event() ? line.eventTitle() : line.cargo(), 294, 220, 184, PlainPanel.MUTED);
			panel.text(g, font, Component.translatable("screen.village-quest.trade_route.distance", line.distance()), 294, 232, 184,
				PlainPanel.MUTED);
		} else {
			panel.text(g, font, Component.translatable("screen.village-quest.trade_route.no_home"), 288, 60, 196, 0xFFF1D8A2);
		}
	}

	/** Places, route points and markers scaled into the map box around their common bounds. */
	private void drawMap(GuiGraphics g) {
		VillageUiTheme.drawPaper(g, panel.x + MAP_X, panel.y + MAP_Y, MAP_W, MAP_H);
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (Payloads.TradeRouteNodeData node : data.nodes()) {
			minX = Math.min(minX, node.x()); maxX = Math.max(maxX, node.x());
			minZ = Math.min(minZ, node.z()); maxZ = Math.max(maxZ, node.z());
		}
		for (Payloads.TradeRouteLineData line : data.lines())
			for (Payloads.TradeRoutePointData point : line.points()) {
				minX = Math.min(minX, point.x()); maxX = Math.max(maxX, point.x());
				minZ = Math.min(minZ, point.z()); maxZ = Math.max(maxZ, point.z());
			}
		// With no nodes and no route points, min stays above max: there are no bounds to scale, so
		// nothing is drawn on the map.
		if (minX > maxX) return;
		// One span for both axes keeps the map's proportions. The floor of 1 avoids dividing by
		// zero when all points coincide.
		double span = Math.max(1, Math.max(maxX - minX, maxZ - minZ));
		// A 20 px margin on each side leaves 230 - 40 = 190 px. A span of 380 blocks gives a
		// factor of 0.5.
		double factor = (Math.min(MAP_W, MAP_H) - 40) / span;
		int originX = panel.x + MAP_X + 20, originZ = panel.y + MAP_Y + 20;
		for (int index = 0; index < data.lines().size(); index++) {
			Payloads.TradeRouteLineData line = data.lines().get(index);
			// The selected colour wins over the paused colour.
			int color = index == selected ? 0xFF315D56 : line.paused() ? 0xFF9A8A70 : 0xFF7A4E26;
			for (Payloads.TradeRoutePointData point : line.points()) {
				int px = originX + (int) Math.round((point.x() - minX) * factor);
				int pz = originZ + (int) Math.round((point.z() - minZ) * factor);
				g.fill(px - 1, pz - 1, px + 2, pz + 2, color);
			}
		}
		// Markers do not widen the bounds; they use the same origin and factor. Nodes are drawn
		// last, so they sit on top of routes and markers.
		for (Payloads.TradeRoutePointData marker : data.markers()) {
			int px = originX + (int) Math.round((marker.x() - minX) * factor);
			int pz = originZ + (int) Math.round((marker.z() - minZ) * factor);
			g.fill(px - 2, pz - 2, px + 3, pz + 3, 0xFFA0302A);
		}
		for (Payloads.TradeRouteNodeData node : data.nodes()) {
			int px = originX + (int) Math.round((node.x() - minX) * factor);
			int pz = originZ + (int) Math.round((node.z() - minZ) * factor);
			g.fill(px - 3, pz - 3, px + 4, pz + 4, node.home() ? 0xFFBD9147 : node.visited() ? 0xFF2F6B3A : 0xFF6B5238);
			VillageUiTheme.drawStringScaled(g, font, node.name().getString(), px + 6, pz - 3, PlainPanel.INK, 0.75f);
		}
	}

	/** Tells the server the map closed. */
	@Override void closed() {
		// Not tied to a route (-1). It is sent before super.closed() runs.
		UiTestTour.send(new Payloads.TradeRouteActionPayload(data.session(), -1, CLOSE));
		super.closed();
	}
}
