package de.raldaro.util;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Which blocks count as natural ground that something may be built on. */
public final class NaturalSurfacePolicy {
    private NaturalSurfacePolicy() {
    }

    /** Soil, sand, gravel, terracotta and the stones the overworld is made of. */
    public static boolean isStructurallyEligible(BlockState state) {
        // Matching any one tag is enough. Gravel is checked as a single block rather than by tag.
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL);
    }
}
