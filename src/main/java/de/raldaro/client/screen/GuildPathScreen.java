package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The guild path: each step with its item, what it grants and what it asks, and how far the player is. */
public final class GuildPathScreen extends PanelScreen {
	private static final int ROW = 19;
	private Payloads.GuildPathPayload data;

	public GuildPathScreen(Payloads.GuildPathPayload data) {
		super(Component.translatable("screen.village-quest.guild_path.title"), 440, 290, "special");
		this.data = data;
	}

	public int session() {
		return data.session();
	}

	public void update(Payloads.GuildPathPayload view) {
		data = view;
	}

	/** Tier 0 is locked, 1 reachable, 2 earned. */
	static Component tier(int tier) {
		// Out-of-range tiers are clamped, so the key always exists. Tier 5 reads as earned and -1
		// as locked.
		return Component.translatable("screen.village-quest.guild_path.tier." + Math.clamp(tier, 0, 2));
	}

	/** The steps, with their ability and requirement as the tooltip of the row under the mouse. */
	@Override void drawBody(GuiGraphics g, int mx, int my) {
		panel.text(g, font, Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())),
			20, 42, 400, PlainPanel.MUTED);
		VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 54, panel.width - 32, panel.height - 66);
		List<Payloads.GuildPathNodeData> nodes = data.nodes();
		// At most eleven rows of 19 px fit on the paper.
		for (int index = 0; index < Math.min(nodes.size(), 11); index++) {
			Payloads.GuildPathNodeData node = nodes.get(index);
			int rowY = panel.y + 58 + index * ROW;
			if (!node.icon().isEmpty()) g.renderItem(node.icon(), panel.x + 22, rowY);
			// panel.text takes panel-relative positions, so the absolute row y is turned back.
			panel.text(g, font, node.name(), 44, rowY - panel.y + 4, 200, node.tier() > 0 ? PlainPanel.INK : PlainPanel.MUTED);
			panel.text(g, font, tier(node.tier()), 250, rowY - panel.y + 4, 150, node.tier() == 2 ? PlainPanel.GOOD : PlainPanel.MUTED);
			// The hover area spans the row inside the paper's margins and is exactly one ROW high,
			// so rows never overlap.
			if (mx >= panel.x + 18 && mx < panel.x + panel.width - 18 && my >= rowY && my < rowY + ROW)
				g.setTooltipForNextFrame(font, List.of(node.name(), node.ability(), node.requirement()), mx, my);
		}
	}
}
