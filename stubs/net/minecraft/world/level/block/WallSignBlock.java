// Stand-in for the game's wall sign block (net.minecraft.world.level.block.WallSignBlock).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.WoodType;

public class WallSignBlock extends SignBlock {
    public WallSignBlock(WoodType type) {
        super(type);
    }
}
