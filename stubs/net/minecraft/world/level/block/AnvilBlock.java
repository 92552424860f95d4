// Stand-in for the game's anvil block (net.minecraft.world.level.block.AnvilBlock): wears from anvil to chipped to damaged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class AnvilBlock extends Block {
    /** The next worn anvil, or null when a damaged anvil would break. */
    public static BlockState damage(BlockState state) {
        // The game also carries the facing over to the worn anvil.
        if (state.is(Blocks.ANVIL)) return Blocks.CHIPPED_ANVIL.defaultBlockState();
        if (state.is(Blocks.CHIPPED_ANVIL)) return Blocks.DAMAGED_ANVIL.defaultBlockState();
        return null;
    }
}
