// Stand-in for the game's unwaxed copper grate, which ages with time (net.minecraft.world.level.block.WeatheringCopperGrateBlock).
package net.minecraft.world.level.block;

public class WeatheringCopperGrateBlock extends WaterloggedTransparentBlock implements WeatheringCopper {
}
