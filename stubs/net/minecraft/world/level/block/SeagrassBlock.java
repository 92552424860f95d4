// Stand-in for the game's seagrass block (net.minecraft.world.level.block.SeagrassBlock).
package net.minecraft.world.level.block;

public class SeagrassBlock extends Block implements BonemealableBlock {
}
