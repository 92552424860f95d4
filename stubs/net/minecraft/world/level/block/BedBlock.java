// Stand-in for the game's coloured bed block (net.minecraft.world.level.block.BedBlock).
package net.minecraft.world.level.block;

public class BedBlock extends AbstractBedBlock {
}
