// Stand-in for the game's ceiling hanging sign block (net.minecraft.world.level.block.CeilingHangingSignBlock).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.WoodType;

public class CeilingHangingSignBlock extends SignBlock {
    public CeilingHangingSignBlock(WoodType type) {
        super(type);
    }
}
