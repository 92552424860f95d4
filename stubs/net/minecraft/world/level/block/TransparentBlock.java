// Stand-in for the game's glass block (net.minecraft.world.level.block.TransparentBlock).
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
}
