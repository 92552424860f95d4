package de.raldaro.content.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A market stall. The building scan counts one as both a stall and a counter, so a single usable
 * stall satisfies a market's counter check.
 */
public final class MarketStallBlock extends Block {
    /**
     * Carries no state or behaviour of its own; its stall and counter roles come from the block
     * type alone.
     */
    public MarketStallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
