// Stand-in for the game's wall hanging sign block (net.minecraft.world.level.block.WallHangingSignBlock).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.WoodType;

public class WallHangingSignBlock extends SignBlock {
    public WallHangingSignBlock(WoodType type) {
        super(type);
    }
}
