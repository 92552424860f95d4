// Stand-in for the game's chain block (net.minecraft.world.level.block.ChainBlock).
package net.minecraft.world.level.block;

public class ChainBlock extends RotatedPillarBlock {
}
