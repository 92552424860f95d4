// Stand-in for the game's unwaxed copper trapdoor (net.minecraft.world.level.block.WeatheringCopperTrapDoorBlock), which ages with time.
package net.minecraft.world.level.block;

public class WeatheringCopperTrapDoorBlock extends TrapDoorBlock implements WeatheringCopper {
}
