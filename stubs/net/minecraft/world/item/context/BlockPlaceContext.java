// Stand-in for the game's block placing context (net.minecraft.world.item.context.BlockPlaceContext): where a block item puts its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.hand(), context.hitResult());
    }

    /** Plain: always the cell in front of the clicked face (the game may also replace grass or snow in place). */
    @Override
    public BlockPos getClickedPos() {
        return super.getClickedPos().relative(getClickedFace());
    }
}
