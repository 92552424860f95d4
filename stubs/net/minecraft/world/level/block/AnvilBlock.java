// Stand-in for the game's anvil block (net.minecraft.world.level.block.AnvilBlock).
package net.minecraft.world.level.block;

public class AnvilBlock extends Block {
}
