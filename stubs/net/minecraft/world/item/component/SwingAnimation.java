// Stand-in for the game's swing animation data (net.minecraft.world.item.component.SwingAnimation); only shown, so nothing is kept.
package net.minecraft.world.item.component;

public final class SwingAnimation {
    public static final SwingAnimation DEFAULT = new SwingAnimation();

    private SwingAnimation() {}
}
