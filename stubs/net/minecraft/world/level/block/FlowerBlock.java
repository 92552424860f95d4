// Stand-in for the game's flower block (net.minecraft.world.level.block.FlowerBlock).
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
}
