// Stand-in for the game's world border (net.minecraft.world.level.border.WorldBorder): the default border, 29999984 blocks out from 0,0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Fixed, unlike the game's movable border.
     */
    private static final double HALF_SIZE = 29999984.0;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF_SIZE && pos.getX() < HALF_SIZE && pos.getZ() + 1 > -HALF_SIZE && pos.getZ() < HALF_SIZE;
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > -HALF_SIZE && box.minX < HALF_SIZE && box.maxZ > -HALF_SIZE && box.minZ < HALF_SIZE;
    }
}
