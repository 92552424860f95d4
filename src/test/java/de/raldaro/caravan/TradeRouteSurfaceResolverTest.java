/*
 * Puts a dirt path at y 63 and asks safeSurfaceNearY for a standing spot near a given height
 * within a search range. With range 1, the spot above the path at 64 is found from a start of 64
 * or 65, but not from 66. A torch leaves the spot free, while cobblestone at head height moves it
 * to y 66, which only range 2 reaches. isRoadBlock accepts the path and rejects a torch.
 */
package de.raldaro.caravan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeRouteSurfaceResolverTest {
    @Test
    void findsTheNearestStandingSpotWithinRange(@TempDir Path folder) {
        Host host = Host.start(folder);
        ServerLevel world = host.overworld();
        world.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT_PATH.defaultBlockState(), 3);

        // The result is the block the feet occupy, one above the path, not the path block itself.
        assertEquals(new BlockPos(0, 64, 0), TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 64, 0, 1));
        assertEquals(new BlockPos(0, 64, 0), TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 65, 0, 1));
        assertNull(TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 66, 0, 1));

        // A torch takes no room; a block at head height does, so the spot moves on top of it.
        world.setBlock(new BlockPos(0, 64, 0), Blocks.TORCH.defaultBlockState(), 3);
        assertEquals(new BlockPos(0, 64, 0), TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 64, 0, 0));
        world.setBlock(new BlockPos(0, 65, 0), Blocks.COBBLESTONE.defaultBlockState(), 3);
        // From 64 with range 1, neither 64 (head blocked by cobblestone at 65) nor 65 (the
        // cobblestone itself) is a standing spot.
        assertNull(TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 64, 0, 1));
        assertEquals(new BlockPos(0, 66, 0), TradeRouteSurfaceResolver.safeSurfaceNearY(world, 0, 64, 0, 2));

        assertTrue(TradeRouteSurfaceResolver.isRoadBlock(world.getBlockState(new BlockPos(0, 63, 0))));
        assertFalse(TradeRouteSurfaceResolver.isRoadBlock(Blocks.TORCH.defaultBlockState()));
        host.stop();
    }
}
