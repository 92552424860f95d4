// Stand-in for the game's unwaxed cut copper slab block (net.minecraft.world.level.block.WeatheringCopperSlabBlock), which ages with time.
package net.minecraft.world.level.block;

public class WeatheringCopperSlabBlock extends SlabBlock implements WeatheringCopper {
}
