// Stand-in for the game's wall block (net.minecraft.world.level.block.WallBlock).
package net.minecraft.world.level.block;

public class WallBlock extends Block {
}
