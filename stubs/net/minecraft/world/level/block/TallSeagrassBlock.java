// Stand-in for the game's tall seagrass block (net.minecraft.world.level.block.TallSeagrassBlock).
package net.minecraft.world.level.block;

public class TallSeagrassBlock extends DoublePlantBlock {
}
