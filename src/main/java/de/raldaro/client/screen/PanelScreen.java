package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.ui.VillageUiTheme;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Base of the screens drawn on a PlainPanel. Each frame shades the window, scales the panel to
 * fit, lays the buttons out and draws the frame, the screen's body and the buttons. A primary
 * click goes to the close box, then to the buttons. Closing while the UI tour runs ends the tour;
 * otherwise closed() runs.
 */
abstract class PanelScreen extends CompatScreen {
	/**
	 * Built once; place() moves it and clears its buttons on every frame and every click.
	 */
	final PlainPanel panel;
	private final String icon;
	private final int titleInset;
	private final boolean widgets;

	/**
	 * Defaults to a title plaque 48 from each side and no widgets.
	 */
	PanelScreen(Component title, int width, int height, String icon) {
		this(title, width, height, icon, 48, false);
	}

	/** titleInset: the title plaque's distance from each side; widgets: the screen has widgets (text fields). */
	PanelScreen(Component title, int width, int height, String icon, int titleInset, boolean widgets) {
		super(title);
		panel = new PlainPanel(width, height);
		this.icon = icon;
		this.titleInset = titleInset;
		this.widgets = widgets;
	}

	/** Adds the buttons for the current state to the panel, which is already placed. */
	void layout() {
	}

	/** The board, the title plaque and the close box. */
	void drawFrame(GuiGraphics g, int mx, int my) {
		panel.drawFrame(g, font, title, icon, titleInset, mx, my);
	}

	/** What the screen shows between the frame and the buttons; mx, my: the mouse in the full-size layout. */
	abstract void drawBody(GuiGraphics g, int mx, int my);

	/** For a screen with widgets, drawn after the body: the widgets, with the mouse as the window has it. */
	void drawWidgets(GuiGraphics g, int mouseX, int mouseY, float delta) {
		// The base screen's render draws the widgets. It gets the raw window mouse, not the
		// panel-scaled one.
		super.render(g, mouseX, mouseY, delta);
	}

	/**
	 * Must run before anything reads the buttons. place() clears them, so layout() rebuilds them
	 * from the current data.
	 */
	private void placeAndLayout() {
		panel.place(width, height);
		layout();
	}

	@Override public final void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		VillageUiTheme.drawScreenShade(g, width, height);
		// The mouse is converted for the panel size before scaling begins. The frame, body and
		// buttons all take these values.
		int mx = responsiveMouseX(mouseX, panel.width, panel.height);
		int my = responsiveMouseY(mouseY, panel.width, panel.height);
		float scale = beginResponsivePanel(g, panel.width, panel.height);
		// endResponsivePanel runs in finally, so an exception in layout or drawing cannot leave
		// the scale applied.
		try {
			placeAndLayout();
			drawFrame(g, mx, my);
			drawBody(g, mx, my);
			if (widgets) drawWidgets(g, mouseX, mouseY, delta);
			// Buttons are drawn last, on top of the body and any widgets.
			panel.drawButtons(g, font, mx, my);
		} finally {
			endResponsivePanel(g, scale);
		}
	}

	@Override protected final boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		if (click.button() != 1) return false;
		int mx = responsiveMouseX(click.x(), panel.width, panel.height);
		int my = responsiveMouseY(click.y(), panel.width, panel.height);
		// Lays out again so the click hits the same boxes the last frame drew, even if update()
		// changed the data since then.
		placeAndLayout();
		// The close box is tested before the buttons, so a button under it never gets the click.
		if (panel.closeContains(mx, my)) {
			onClose();
			return true;
		}
		// && binds tighter than ||. Widgets see the click only when no enabled button took it, and
		// only if the screen has widgets.
		return panel.click(mx, my) || widgets && super.handleMouseClicked(click, doubled);
	}

	@Override public final boolean isPauseScreen() { return false; }

	@Override public final void onClose() {
		// During the tour, closed() is skipped, so no session-close message goes to the server.
		if (UiTestTour.active()) UiTestTour.closed();
		else closed();
	}

	/** Leaving the screen outside the tour; a screen with a server session tells the server first. */
	void closed() {
		super.onClose();
	}
}
