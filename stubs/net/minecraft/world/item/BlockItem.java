// Stand-in for the game's block item (net.minecraft.world.item.BlockItem): the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** "block.<namespace>.<path>" of the item's id. */
    @Override
    public String getDescriptionId() {
        return descriptionId("block");
    }
}
