// Stand-in for the game's tall flower block (net.minecraft.world.level.block.TallFlowerBlock).
package net.minecraft.world.level.block;

public class TallFlowerBlock extends DoublePlantBlock implements BonemealableBlock {
}
