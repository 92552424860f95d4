// Stand-in for the game's weighted pressure plate (net.minecraft.world.level.block.WeightedPressurePlateBlock).
package net.minecraft.world.level.block;

public class WeightedPressurePlateBlock extends BasePressurePlateBlock {
}
