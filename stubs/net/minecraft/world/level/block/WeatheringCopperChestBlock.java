// Stand-in for the game's unwaxed copper chest block (net.minecraft.world.level.block.WeatheringCopperChestBlock), which ages with time.
package net.minecraft.world.level.block;

public class WeatheringCopperChestBlock extends CopperChestBlock implements WeatheringCopper {
}
