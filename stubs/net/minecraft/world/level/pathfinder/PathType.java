// Stand-in for the game's path node kinds (net.minecraft.world.level.pathfinder.PathType).
package net.minecraft.world.level.pathfinder;

public enum PathType {
    WATER,
    LAVA,
    LEAVES,
    POWDER_SNOW,
    FIRE_IN_NEIGHBOR,
    FIRE,
    DAMAGING,
    DOOR_WOOD_CLOSED
}
