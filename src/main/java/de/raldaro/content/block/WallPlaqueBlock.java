package de.raldaro.content.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A project plaque or reliquary hung in a village. The market only accepts a plaque whose block is
 * exactly this class, so there are no subclasses.
 */
public final class WallPlaqueBlock extends Block {
    /**
     * Must stay final: the market matches this exact class, so any subclass would be rejected.
     */
    public WallPlaqueBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
