// Stand-in for the game's flower bed block (net.minecraft.world.level.block.FlowerBedBlock).
package net.minecraft.world.level.block;

public class FlowerBedBlock extends Block implements BonemealableBlock {
}
