// Stand-in for the game's unwaxed copper stairs (net.minecraft.world.level.block.WeatheringCopperStairBlock), which age with time.
package net.minecraft.world.level.block;

public class WeatheringCopperStairBlock extends StairBlock implements WeatheringCopper {
}
