package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.client.screen.WayshrineScreen;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.registry.ModItems;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageBondServiceTest {
    @Test
    void theNoticeJourneyLeadsToTheBoardsRequests(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = ShrineWorld.welcomedAlex(host);
            // The journey's refresh: the village, and a way to its requests.
            client.send(new VillageNetworkPayloads.NoticeJourneyActionPayload(ShrineWorld.BOARD, 0));
            assertInstanceOf(NoticeJourneyScreen.class, client.minecraft().gui.screen());
            VillageNetworkPayloads.NoticeJourneyPayload journey =
                    client.payloads(VillageNetworkPayloads.NoticeJourneyPayload.class).getLast();
            assertEquals(Component.literal("Brookvale"), journey.village());
            assertTrue(journey.requests());
            client.clickText(Component.translatable("screen.village-quest.notice_journey.requests").getString());
            assertInstanceOf(GuildNoticeBoardScreen.class, client.minecraft().gui.screen());
            assertEquals(3, client.payloads(VillageNetworkPayloads.NoticeBoardPayload.class).getLast().offers().size());
        } finally {
            host.stop();
        }
    }

    /** The player, holding a wayshrine, places it on a stone at the position: the shrine stands one block higher. */
    private static BlockPos place(Host host, Client client, int x, int z) {
        BlockPos ground = new BlockPos(x, 64, z);
        host.overworld().setBlock(ground, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GUILD_WAYSHRINE));
        client.useBlock(ground, Direction.UP);
        return ground.above();
    }

    private static VillageNetworkPayloads.WayshrinePayload view(Client client) {
        return client.payloads(VillageNetworkPayloads.WayshrinePayload.class).getLast();
    }

    @Test
    void aPlacedWayshrineIsItsOwnersToBreakAndOpensWithTheViewersOtherShrines(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            Client bea = host.join("Bea");
            BlockPos first = place(host, alex, 0, 0);
            BlockPos second = place(host, alex, 40, 0);
            assertFalse(bea.breakBlock(first));
            assertSame(ModItems.GUILD_WAYSHRINE, host.overworld().getBlockState(first).getBlock().asItem());

            alex.useBlock(first, Direction.UP);
            assertInstanceOf(WayshrineScreen.class, alex.minecraft().gui.screen());
            assertTrue(view(alex).owner());
            assertEquals(Component.translatable("block.village-quest.guild_wayshrine"), view(alex).name());
            assertEquals(List.of(40), view(alex).destinations().stream().map(Payloads.TradeRouteNodeData::x).toList());
            // A guest sees the shrine with the guest's own shrines, none here.
            bea.useBlock(first, Direction.UP);
            assertFalse(view(bea).owner());
            assertEquals(List.of(), view(bea).destinations());
            // The route map lists the same shrines, from none in particular.
            alex.chat("/vq routes");
            assertEquals(2, alex.payloads(Payloads.TradeRouteMapPayload.class).getLast().destinations().size());

            assertTrue(alex.breakBlock(second));
            alex.useBlock(first, Direction.UP);
            assertEquals(List.of(), view(alex).destinations());
        } finally {
            host.stop();
        }
    }

    @Test
    void aWayshrineTakesItsVisitorToAnotherShrineThatStillStands(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            BlockPos first = place(host, alex, 0, 0);
            BlockPos second = place(host, alex, 40, 0);
            BlockPos third = place(host, alex, -40, 0);
            alex.player().teleportTo(0.5, 65, 3.5);
            alex.useBlock(first, Direction.UP);
            alex.clickText(Component.translatable("screen.village-quest.wayshrine.travel").getString());
            assertEquals(new Vec3(40.5, 66, 0.5), alex.player().position());
            assertEquals(second, view(alex).shrine());

            // A shrine far from the player, an index past the destinations, and a shrine whose block is gone are
            // refused.
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(first, 1));
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(second, 2));
            host.overworld().setBlock(third, Blocks.AIR.defaultBlockState(), 3);
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(second, 1));
            assertEquals(new Vec3(40.5, 66, 0.5), alex.player().position());
        } finally {
            host.stop();
        }
    }

    @Test
    void onlyItsOwnerRenamesAWayshrineAndTheNameIsKept(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            Client bea = host.join("Bea");
            BlockPos shrine = place(host, alex, 0, 0);
            alex.send(new VillageNetworkPayloads.WayshrineRenamePayload(shrine, "  Old Stones "));
            assertEquals(Component.literal("Old Stones"), view(alex).name());
            bea.send(new VillageNetworkPayloads.WayshrineRenamePayload(shrine, "Bea's"));
            assertEquals(Component.literal("Old Stones"), view(bea).name());

            host = host.restart();
            // The stand-in's level keeps no blocks over a restart; the saved store keeps the shrine.
            host.overworld().setBlock(shrine, ((BlockItem) ModItems.GUILD_WAYSHRINE).getBlock().defaultBlockState(), 3);
            alex = host.join("Alex");
            alex.useBlock(shrine, Direction.UP);
            assertEquals(Component.literal("Old Stones"), view(alex).name());
        } finally {
            host.stop();
        }
    }
}
