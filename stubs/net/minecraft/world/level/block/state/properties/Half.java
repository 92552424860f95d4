// Stand-in for the game's upper or lower half of a block (net.minecraft.world.level.block.state.properties.Half).
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
