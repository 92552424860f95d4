// Stand-in for the game's marker of blocks that bone meal can grow (net.minecraft.world.level.block.BonemealableBlock).
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
