// Stand-in for the game's pumpkin block (net.minecraft.world.level.block.PumpkinBlock).
package net.minecraft.world.level.block;

public class PumpkinBlock extends Block {
}
