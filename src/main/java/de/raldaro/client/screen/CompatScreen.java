package de.raldaro.client.screen;

import de.raldaro.client.compat.GuiGraphics;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Base of the mod's screens: draws through the mod's GuiGraphics, and scales a fixed-size panel
 * down to fit the window, mapping mouse positions back into panel coordinates.
 */
public abstract class CompatScreen extends Screen {
	/** The inventory key (E), which closes container-like screens. */
	private static final int INVENTORY_KEY = 8;

	protected CompatScreen(Component title) {
		super(title);
	}

	@Override
	public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// The method is final so every frame goes through the mod's wrapper. Subclasses override
		// render instead.
		render(new GuiGraphics(graphics), mouseX, mouseY, delta);
	}

	/** Draws the screen; the base draws the widgets. */
	public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
		super.extractRenderState(g.unwrap(), mouseX, mouseY, delta);
	}

	/** The share of the window a panel may fill at most; 1 lets it reach the window edges. */
	protected float panelSizeFactor() {
		return 1.0f;
	}

	/**
	 * The panel's scale: 1 when it fits the window share, smaller otherwise; never enlarged. A
	 * 560 px panel in a 420 px wide window is drawn at 0.75.
	 */
	private float panelScale(int panelWidth, int panelHeight) {
		// Each axis compares the window share with the panel size. The tighter axis wins, so the
		// whole panel fits.
		float room = Math.min(width * panelSizeFactor() / panelWidth, height * panelSizeFactor() / panelHeight);
		return Math.min(1.0f, room);
	}

	/**
	 * Scales the drawing about the window centre so a panel laid out centred at full size fits;
	 * returns the scale, which endResponsivePanel must be given back.
	 */
	protected float beginResponsivePanel(GuiGraphics g, int panelWidth, int panelHeight) {
		float scale = panelScale(panelWidth, panelHeight);
		Matrix3x2fStack pose = g.pose();
		// This is pushed here and popped in endResponsivePanel. Each begin needs exactly one end,
		// or the pose stack drifts.
		pose.pushMatrix();
		// Translate, scale, translate back: this scales about the window centre, so a centred
		// panel stays centred.
		pose.translate(width / 2.0f, height / 2.0f);
		pose.scale(scale, scale);
		pose.translate(-width / 2.0f, -height / 2.0f);
		return scale;
	}

	protected void endResponsivePanel(GuiGraphics g, float scale) {
		g.pose().popMatrix();
	}

	/** A window x position in the coordinates of the panel as laid out at full size. */
	protected int responsiveMouseX(double mouseX, int panelWidth, int panelHeight) {
		// This is the inverse of the pose. At scale 0.5 in a 400 px wide window, x 150 maps back
		// to 100.
		return (int) Math.floor((mouseX - width / 2.0) / panelScale(panelWidth, panelHeight) + width / 2.0);
	}

	/** A window y position in the coordinates of the panel as laid out at full size. */
	protected int responsiveMouseY(double mouseY, int panelWidth, int panelHeight) {
		return (int) Math.floor((mouseY - height / 2.0) / panelScale(panelWidth, panelHeight) + height / 2.0);
	}

	@Override
	public final boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		// Final, so every click reaches subclasses only through handleMouseClicked.
		return handleMouseClicked(click, doubled);
	}

	/**
	 * A click at its window position; button 1 is the primary button. The base hands it to the
	 * widgets.
	 */
	protected boolean handleMouseClicked(MouseButtonEvent click, boolean doubled) {
		return super.mouseClicked(click, doubled);
	}

	/** Whether the inventory key is kept from closing the screen, e.g. while a text field types. */
	protected boolean suppressInventoryKeyClose() {
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent key) {
		// While the UI tour runs, its keys walk it from whichever screen it shows.
		if (UiTestTour.keyPressed(key.key()))
			return true;
		// Widgets get the key first, so a focused widget can take it before the inventory key
		// closes the screen.
		if (super.keyPressed(key))
			return true;
		if (key.key() == INVENTORY_KEY && !suppressInventoryKeyClose()) {
			onClose();
			return true;
		}
		return false;
	}
}
