// Stand-in for the game's bubble column block (net.minecraft.world.level.block.BubbleColumnBlock).
package net.minecraft.world.level.block;

public class BubbleColumnBlock extends Block {
}
