// Stand-in for the game's unwaxed copper bulb, which ages with time (net.minecraft.world.level.block.WeatheringCopperBulbBlock).
package net.minecraft.world.level.block;

public class WeatheringCopperBulbBlock extends CopperBulbBlock implements WeatheringCopper {
}
