// Stand-in for the game's wall banner block (net.minecraft.world.level.block.WallBannerBlock), of one dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class WallBannerBlock extends Block {
    private final DyeColor color;

    public WallBannerBlock(DyeColor color) {
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
