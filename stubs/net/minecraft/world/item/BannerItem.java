// Stand-in for the game's banner item (net.minecraft.world.item.BannerItem).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends StandingAndWallBlockItem {
    public BannerItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, wallBlock, properties);
    }
}
