// Stand-in for the game's fence block (net.minecraft.world.level.block.FenceBlock).
package net.minecraft.world.level.block;

public class FenceBlock extends Block {
}
