// Stand-in for the game's wood type (net.minecraft.world.level.block.state.properties.WoodType), as carried by signs.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name) {
}
