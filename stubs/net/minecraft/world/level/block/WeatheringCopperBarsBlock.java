// Stand-in for the game's unwaxed copper bars, which age with time (net.minecraft.world.level.block.WeatheringCopperBarsBlock).
package net.minecraft.world.level.block;

public class WeatheringCopperBarsBlock extends IronBarsBlock implements WeatheringCopper {
}
