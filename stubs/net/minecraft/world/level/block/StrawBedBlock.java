// Stand-in for the game's straw bed block (net.minecraft.world.level.block.StrawBedBlock).
package net.minecraft.world.level.block;

public class StrawBedBlock extends AbstractBedBlock {
}
