// Stand-in for the game's hay bale block (net.minecraft.world.level.block.HayBlock).
package net.minecraft.world.level.block;

public class HayBlock extends RotatedPillarBlock {
}
