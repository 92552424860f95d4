// Stand-in for the game's standing sign block (net.minecraft.world.level.block.StandingSignBlock).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.WoodType;

public class StandingSignBlock extends SignBlock {
    public StandingSignBlock(WoodType type) {
        super(type);
    }
}
