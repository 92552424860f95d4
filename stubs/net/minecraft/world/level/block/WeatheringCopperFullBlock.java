// Stand-in for the game's unwaxed full copper block, which ages with time (net.minecraft.world.level.block.WeatheringCopperFullBlock).
package net.minecraft.world.level.block;

public class WeatheringCopperFullBlock extends Block implements WeatheringCopper {
}
