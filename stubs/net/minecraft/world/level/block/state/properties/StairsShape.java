// Stand-in for the game's stair shapes (net.minecraft.world.level.block.state.properties.StairsShape).
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT,
    INNER_LEFT,
    INNER_RIGHT,
    OUTER_LEFT,
    OUTER_RIGHT
}
