package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** The guild path: each step with its item, what it grants and what it asks, and how far the player is. */
public final class GuildPathScreen extends CompatScreen {
	private static final int ROW = 19;
	private final PlainPanel panel = new PlainPanel(440, 290);
	private Payloads.GuildPathPayload data;

	public GuildPathScreen(Payloads.GuildPathPayload data) {
		super(Component.translatable("screen.village-quest.guild_path.title"));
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
		return Component.translatable("screen.village-quest.guild_path.tier." + Math.clamp(tier, 0, 2));
	}

	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		VillageUiTheme.drawScreenShade(g, width, height);
		int mx = responsiveMouseX(mouseX, panel.width, panel.height);
		int my = responsiveMouseY(mouseY, panel.width, panel.height);
		float scale = beginResponsivePanel(g, panel.width, panel.height);
		try {
			panel.place(width, height);
			panel.drawFrame(g, font, title, "special", mx, my);
			panel.text(g, font, Component.translatable("screen.village-quest.balance", CurrencyService.formatBalance(data.balance())),
				20, 42, 400, PlainPanel.MUTED);
			VillageUiTheme.drawPaper(g, panel.x + 16, panel.y + 54, panel.width - 32, panel.height - 66);
			List<Payloads.GuildPathNodeData> nodes = data.nodes();
			for (int index = 0; index < Math.min(nodes.size(), 11); index++) {
				Payloads.GuildPathNodeData node = nodes.get(index);
				int rowY = panel.y + 58 + index * ROW;
				if (!node.icon().isEmpty()) g.renderItem(node.icon(), panel.x + 22, rowY);
				panel.text(g, font, node.name(), 44, rowY - panel.y + 4, 200, node.tier() > 0 ? PlainPanel.INK : PlainPanel.MUTED);
				panel.text(g, font, tier(node.tier()), 250, rowY - panel.y + 4, 150, node.tier() == 2 ? PlainPanel.GOOD : PlainPanel.MUTED);
				if (mx >= panel.x + 18 && mx < panel.x + panel.width - 18 && my >= rowY && my < rowY + ROW)
					g.setTooltipForNextFrame(font, List.of(node.name(), node.ability(), node.requirement()), mx, my);
			}
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	@Override protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1) return false;
		panel.place(width, height);
		if (panel.closeContains(responsiveMouseX(click.x(), panel.width, panel.height),
				responsiveMouseY(click.y(), panel.width, panel.height))) {
			onClose();
			return true;
		}
		return false;
	}

	@Override public boolean isPauseScreen() { return false; }

	@Override public void onClose() {
		if (UiTestTour.active()) UiTestTour.closed();
		else super.onClose();
	}
}
