// Stand-in for the game's copper chest block (net.minecraft.world.level.block.CopperChestBlock); the waxed ones are of this class.
package net.minecraft.world.level.block;

public class CopperChestBlock extends ChestBlock {
}
