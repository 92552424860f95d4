/*
 * Places a council desk from the main hand onto a stone block, then right-clicks it. The test
 * checks the placed block's role, that it faces the player standing south of it, and that the hand
 * is emptied. It also checks that the click sends an open BuildingPayloads.View for that position
 * and role, which brings up the building screen.
 */
package de.raldaro.content.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.BuildingScreen;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.network.BuildingPayloads;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

class KingdomAnchorBlockTest {
    @Test
    void placedDeskFacesItsPlacerAndOpensTheBuildingDeskOnRightClick(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            ServerPlayer player = client.player();
            ServerLevel level = host.overworld();
            BlockPos ground = new BlockPos(0, 64, 0);
            // The stone gives the desk something to stand on; using its UP face puts the desk at
            // ground.above().
            level.setBlock(ground, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            // Three blocks south of the desk's cell, looking north at it.
            player.snapTo(0.5, 65.0, 3.5, 180.0F, 0.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
                    BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("village-quest", "council_desk"))));

            client.useBlock(ground, Direction.UP);

            BlockPos desk = ground.above();
            BlockState placed = level.getBlockState(desk);
            KingdomAnchorBlock block = assertInstanceOf(KingdomAnchorBlock.class, placed.getBlock());
            assertEquals(BuildingScanner.Role.COUNCIL, block.role());
            assertEquals(Direction.SOUTH, placed.getValue(KingdomAnchorBlock.FACING));
            // The stack held a single desk, so placing it must leave the hand empty.
            assertTrue(player.getMainHandItem().isEmpty());

            // The SOUTH face is the side toward the player, matching where the click comes from.
            client.useBlock(desk, Direction.SOUTH);

            // This is the first View the client receives, since placing the desk sent none.
            BuildingPayloads.View view = client.payloads(BuildingPayloads.View.class).getFirst();
            assertTrue(view.open());
            assertEquals(desk, view.position());
            assertEquals(BuildingScanner.Role.COUNCIL, view.role());
            assertInstanceOf(BuildingScreen.class, client.minecraft().gui.screen());
        } finally {
            host.stop();
        }
    }
}
