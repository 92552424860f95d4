/*
 * Decides whether a block position is a safe standing spot. Feet and head must be passable with
 * empty collision shapes, and the block below must give support. Every check uses
 * `EmptyBlockGetter`, so the verdict depends on the three given states alone, never on
 * neighbouring world blocks.
 */
package de.raldaro.kingdom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

final class NativeNpcFooting {
    private NativeNpcFooting() {
    }

    static boolean safe(
            BlockState foot, BlockState head, BlockState floor, BlockPos pos) {
        return NativeBuildingProbe.classify(foot, EmptyBlockGetter.INSTANCE, pos).passable()
                && NativeBuildingProbe.classify(head, EmptyBlockGetter.INSTANCE, pos.above()).passable()
                && NativeBuildingProbe.classify(floor, EmptyBlockGetter.INSTANCE, pos.below()).support()
                && foot.getCollisionShape(EmptyBlockGetter.INSTANCE, pos).isEmpty()
                && head.getCollisionShape(EmptyBlockGetter.INSTANCE, pos.above()).isEmpty();
    }
}
