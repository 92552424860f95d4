// Stand-in for the game's item of two-block-tall blocks such as doors (net.minecraft.world.item.DoubleHighBlockItem).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
