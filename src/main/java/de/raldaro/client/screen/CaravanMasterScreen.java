/*
 * Lists the player's routes as up to eight selectable buttons, shows the selected route's details
 * on paper beside them, and offers one dispatch button for that route. Server payloads replace the
 * view through update and updateReputation; the selected index outlives each update but is clamped
 * to the new list. Every action, dispatch or close, goes out as a CaravanMasterActionPayload that
 * carries the current view's session.
 */
package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.reputation.ReputationViewService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The caravan master: the player's routes with their caravans (the route map's lines), and for the
 * selected route the button that sends the stack in hand as freight (TradeRouteService: 1
 * dispatch, 3 close). Without open services (the standing) nothing can be sent.
 */
public final class CaravanMasterScreen extends PanelScreen {
	private static final int DISPATCH = 1, CLOSE = 3;
	private Payloads.TradeRouteMapPayload data;
	private ReputationViewService.View standing;
	private int selected;

	public CaravanMasterScreen(Payloads.TradeRouteMapPayload data) {
		super(Component.translatable("screen.village-quest.caravan_master.title"), 460, 290, "atlas");
		this.data = data;
	}

	public int session() {
		return data.session();
	}

	public void update(Payloads.TradeRouteMapPayload view) {
		data = view;
		// Keeps the selection inside the new list: with 3 routes a selection of 5 becomes 2, and
		// an empty list sets it to 0.
		selected = Math.clamp(selected, 0, Math.max(0, view.lines().size() - 1));
	}

	/** The player's standing, shown in the header; closed services disable the dispatch. */
	public void updateReputation(ReputationViewService.View view) {
		standing = view;
	}

	private boolean servicesOpen() {
		// Without a standing yet, or when the standing is not enabled, services count as open;
		// only an enabled standing with closed services blocks dispatch.
		return standing == null || !standing.enabled() || standing.servicesOpen();
	}

	@Override void layout() {
		List<Payloads.TradeRouteLineData> lines = data.lines();
		for (int index = 0; index < Math.min(lines.size(), 8); index++) {
			int at = index;
			// Each button captures its own index in at, since the lambda cannot use the changing
			// loop variable.
			panel.button(16, 72 + index * 22, 160, 20, lines.get(index).name(), true, index == selected, () -> selected = at);
		}
		if (lines.isEmpty()) return;
		// The list is known to be non-empty here, so the min keeps any selection on a real route,
		// as drawBody does too.
		Payloads.TradeRouteLineData line = lines.get(Math.min(selected, lines.size() - 1));
		// Dispatch is enabled only when services are open and the route is neither paused nor
		// stopped; it sends the route's own index from the line, not the button position.
		panel.button(panel.width - 176, panel.height - 32, 156, 18, Component.translatable("screen.village-quest.caravan_master.dispatch"),
			servicesOpen() && !line.paused() && !line.stopped(), true,
			() -> UiTestTour.send(new VillageNetworkPayloads.CaravanMasterActionPayload(data.session(), line.index(), DISPATCH)));
	}

	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, data.subtitle(), 20, 42, 260, PlainPanel.MUTED);
		if (standing != null)
			panel.text(g, font, Component.translatable("screen.village-quest.reputation.score", standing.score(), standing.maxScore()),
				290, 42, 150, PlainPanel.MUTED);
		VillageUiTheme.drawPaper(g, panel.x + 184, panel.y + 72, panel.width - 200, panel.height - 110);
		if (data.lines().isEmpty()) {
			panel.text(g, font, Component.translatable("screen.village-quest.trade_route.no_home"), 192, 80, 250, PlainPanel.MUTED);
		} else {
			Payloads.TradeRouteLineData line = data.lines().get(Math.min(selected, data.lines().size() - 1));
			List<Component> body = new ArrayList<>();
			body.add(line.status());
			body.add(line.availability());
			// Optional entries are left out when their text is empty, so the details have no blank
			// rows.
			if (!line.cargo().getString().isEmpty()) body.add(line.cargo());
			if (!line.crew().getString().isEmpty()) body.add(line.crew());
			if (!line.leader().isEmpty())
				body.add(Component.translatable("screen.village-quest.caravan_master.leader", line.leader()));
			if (line.event()) {
				body.add(line.eventTitle());
				body.add(line.eventDetail());
			}
			if (!line.note().getString().isEmpty()) body.add(line.note());
			body.add(Component.translatable("screen.village-quest.caravan_master.trips", line.trips(), line.caravans()));
			panel.lines(g, font, body, 192, 78, 250, PlainPanel.INK, 16);
		}
	}

	/** Tells the server the session closed. */
	@Override void closed() {
		// Sends -1 as the route index, since the close names no route, and only then runs the base
		// close.
		UiTestTour.send(new VillageNetworkPayloads.CaravanMasterActionPayload(data.session(), -1, CLOSE));
		super.closed();
	}
}
