// Stand-in for the game's decorated pot sherds component (net.minecraft.world.item.component.PotDecorations); only its presence is read.
package net.minecraft.world.item.component;

public final class PotDecorations {
    private PotDecorations() {}
}
