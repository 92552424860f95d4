// Stand-in for the game's block item (net.minecraft.world.item.BlockItem): the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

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

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Places the block in the cell in front of the clicked face when that cell is air and the block gives a state
     * for it, and tells the block who placed it; one item is used up outside creative mode.
     */
    public InteractionResult place(BlockPlaceContext place) {
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        // Only air is replaced here. The game also places into replaceable blocks such as tall
        // grass.
        if (!level.getBlockState(pos).is(Blocks.AIR)) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(place);
        if (state == null || !level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        block.setPlacedBy(level, pos, state, place.getPlayer(), place.getItemInHand());
        if (!place.getPlayer().isCreative()) {
            place.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** "block.<namespace>.<path>" of the item's id. */
    @Override
    public String getDescriptionId() {
        return descriptionId("block");
    }
}
