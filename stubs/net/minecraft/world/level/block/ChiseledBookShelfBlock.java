// Stand-in for the game's chiseled bookshelf block (net.minecraft.world.level.block.ChiseledBookShelfBlock).
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock extends Block implements EntityBlock {
}
