// Stand-in for the game's column height maps (net.minecraft.world.level.levelgen.Heightmap): the kinds of top block.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {}

    /** What counts as the top: any block but air (the surface kinds), or a block that stops motion. */
    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
