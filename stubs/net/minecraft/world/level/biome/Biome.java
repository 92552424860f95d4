// Stand-in for the game's biome (net.minecraft.world.level.biome.Biome); only its registry id and tags are used.
package net.minecraft.world.level.biome;

public class Biome {
}
