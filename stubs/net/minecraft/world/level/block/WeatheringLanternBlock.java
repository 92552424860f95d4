// Stand-in for the game's unwaxed copper lantern, which ages with time (net.minecraft.world.level.block.WeatheringLanternBlock).
package net.minecraft.world.level.block;

public class WeatheringLanternBlock extends LanternBlock implements WeatheringCopper {
}
