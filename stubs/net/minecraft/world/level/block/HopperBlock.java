// Stand-in for the game's hopper block (net.minecraft.world.level.block.HopperBlock).
package net.minecraft.world.level.block;

public class HopperBlock extends Block implements EntityBlock {
}
