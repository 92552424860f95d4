// Stand-in for the game's quarter-block (biome cell) coordinates (net.minecraft.core.QuartPos).
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
