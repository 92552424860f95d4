// Stand-in for the game's unwaxed copper golem statue block (net.minecraft.world.level.block.WeatheringCopperGolemStatueBlock), which ages with time.
package net.minecraft.world.level.block;

public class WeatheringCopperGolemStatueBlock extends CopperGolemStatueBlock implements WeatheringCopper {
}
