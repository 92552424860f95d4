// Stand-in for the game's sign blocks (net.minecraft.world.level.block.SignBlock), of one wood type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.WoodType;

public abstract class SignBlock extends Block implements EntityBlock {
    private final WoodType type;

    protected SignBlock(WoodType type) {
        this.type = type;
    }

    public WoodType type() {
        return type;
    }
}
