// Stand-in for the game's chest shape (net.minecraft.world.level.block.state.properties.ChestType).
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
