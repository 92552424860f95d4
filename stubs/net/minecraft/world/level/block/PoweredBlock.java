// Stand-in for the game's redstone block (net.minecraft.world.level.block.PoweredBlock).
package net.minecraft.world.level.block;

public class PoweredBlock extends Block {
}
