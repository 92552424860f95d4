// Stand-in for the game's unwaxed copper door block (net.minecraft.world.level.block.WeatheringCopperDoorBlock), which ages with time.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockSetType;

public class WeatheringCopperDoorBlock extends DoorBlock implements WeatheringCopper {
    public WeatheringCopperDoorBlock(BlockSetType type) {
        super(type);
    }
}
