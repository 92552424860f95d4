// Stand-in for the game's player head item (net.minecraft.world.item.PlayerHeadItem).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class PlayerHeadItem extends StandingAndWallBlockItem {
    public PlayerHeadItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, wallBlock, properties);
    }
}
