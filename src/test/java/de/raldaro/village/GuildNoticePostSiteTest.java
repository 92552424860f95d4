/*
 * Takes a fixed anchor and, for each horizontal facing, expands the footprint's inclusive bounds
 * into a set of positions. It then compares that set with the block's occupied positions, also
 * collected into a set, so their order and any repeats do not matter. The facing's name labels any
 * failure.
 */
package de.raldaro.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import de.raldaro.content.block.GuildNoticePostBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The cells the notice post covers are exactly the landmark footprint kept for it, for every facing. */
class GuildNoticePostSiteTest {
    @Test
    void occupiedCellsFillTheFootprint() {
        BlockPos anchor = new BlockPos(10, 64, -7);
        // Direction.Plane.HORIZONTAL yields the four horizontal directions.
        for (Direction forward : Direction.Plane.HORIZONTAL) {
            GuildCornerLandmarkState.Footprint box = GuildNoticePostSite.footprint(anchor, forward);
            Set<BlockPos> inBox = new HashSet<>();
            // Both bounds are inclusive on every axis, matching how the footprint is compared with
            // the occupied cells.
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        inBox.add(new BlockPos(x, y, z));
                    }
                }
            }
            Set<BlockPos> occupied = new HashSet<>();
            GuildNoticePostBlock.occupiedPositions(anchor, forward).forEach(occupied::add);
            assertEquals(inBox, occupied, forward.toString());
        }
    }
}
