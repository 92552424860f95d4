// Stand-in for the game's unwaxed copper chain, which ages with time (net.minecraft.world.level.block.WeatheringCopperChainBlock).
package net.minecraft.world.level.block;

public class WeatheringCopperChainBlock extends ChainBlock implements WeatheringCopper {
}
