// Stand-in for the game's item placing a standing block or, against a wall, its wall variant (net.minecraft.world.item.StandingAndWallBlockItem).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * Never places wallBlock; the game places it against walls.
 */
public class StandingAndWallBlockItem extends BlockItem {
    private final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, properties);
        this.wallBlock = wallBlock;
        BY_BLOCK.put(wallBlock, this);
    }
}
