// Stand-in for the game's unwaxed lightning rod, which ages with time (net.minecraft.world.level.block.WeatheringLightningRodBlock).
package net.minecraft.world.level.block;

public class WeatheringLightningRodBlock extends LightningRodBlock implements WeatheringCopper {
}
