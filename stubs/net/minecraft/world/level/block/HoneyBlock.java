// Stand-in for the game's honey block (net.minecraft.world.level.block.HoneyBlock).
package net.minecraft.world.level.block;

public class HoneyBlock extends Block {
}
