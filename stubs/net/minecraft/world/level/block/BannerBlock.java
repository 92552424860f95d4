// Stand-in for the game's standing banner block (net.minecraft.world.level.block.BannerBlock), of one dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class BannerBlock extends Block implements EntityBlock {
    private final DyeColor color;

    public BannerBlock(DyeColor color) {
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
