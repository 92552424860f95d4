// Stand-in for the game's slab shape (net.minecraft.world.level.block.state.properties.SlabType).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
