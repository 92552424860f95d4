// Stand-in for the game's bed half (net.minecraft.world.level.block.state.properties.BedPart).
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
