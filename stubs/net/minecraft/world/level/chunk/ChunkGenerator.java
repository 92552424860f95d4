// Stand-in for the game's terrain generator (net.minecraft.world.level.chunk.ChunkGenerator).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The stand-in generates no terrain: the base height is that of what the level holds. */
public class ChunkGenerator {
    public int getBaseHeight(int x, int z, Heightmap.Types type, Level level, RandomState random) {
        return level.getHeight(type, x, z);
    }
}
