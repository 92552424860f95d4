/*
 * Tests the notice post journey, wayshrine placement, travel and renaming on a started host.
 * Shared ShrineWorld helpers found Brookvale, welcome a player and put up the post. Each check
 * reads the newest payload of its type as the server's answer. The journey tests move the player's
 * progress on through villager greetings and trade route flags and values, and read the stage,
 * title and lines after each step. The wayshrine tests place shrines 40 blocks apart and check
 * ownership, each viewer's destinations, refused travel requests and a rename that survives a
 * restart.
 */
package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.client.screen.QuestMasterScreen;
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
    /**
     * Returns the newest journey payload; it throws if the board has not been used yet.
     */
    private static VillageNetworkPayloads.NoticeJourneyPayload journey(Client client) {
        return client.payloads(VillageNetworkPayloads.NoticeJourneyPayload.class).getLast();
    }

    /**
     * Resolves a key to the same text the client shows, for clicks and comparisons.
     */
    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    @Test
    void theNoticePostOpensTheJourneyToTheQuestMasterAndTheRequests(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // The player stands in Brookvale, has greeted three villagers and has put up the post,
            // but has not done the first daily yet.
            Client client = ShrineWorld.welcomedAlex(host);
            // A new player's single current step is the first daily: the journey leads to the quest master.
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertInstanceOf(NoticeJourneyScreen.class, client.minecraft().gui.screen());
            // Stage 8 is the quest master step, the same stage reached again later after two
            // requests.
            assertEquals(8, journey(client).stage());
            assertEquals(Component.literal("Brookvale"), journey(client).title());
            assertEquals(List.of(text("quest.village-quest.guidance.choose_daily")),
                    journey(client).lines().stream().map(Component::getString).toList());
            client.clickText(text("screen.village-quest.notice_journey.questmaster"));
            assertInstanceOf(QuestMasterScreen.class, client.minecraft().gui.screen());

            // Its requests button leads to the board.
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            // The requests flag enables the button that leads to the board.
            assertTrue(journey(client).requests());
            client.clickText(text("screen.village-quest.notice_journey.requests"));
            assertInstanceOf(GuildNoticeBoardScreen.class, client.minecraft().gui.screen());
            // The board offers three requests.
            assertEquals(3, client.payloads(VillageNetworkPayloads.NoticeBoardPayload.class).getLast().offers().size());
        } finally {
            host.stop();
        }
    }

    /** The player, holding a wayshrine, places it on a stone at the position: the shrine stands one block higher. */
    private static BlockPos place(Host host, Client client, int x, int z) {
        // The ground is smooth stone at y 64; placing on its top face puts the shrine at y 65.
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
            // The second player's break is refused, and the block is still the wayshrine.
            assertFalse(bea.breakBlock(first));
            assertSame(ModItems.GUILD_WAYSHRINE, host.overworld().getBlockState(first).getBlock().asItem());

            alex.useBlock(first, Direction.UP);
            assertInstanceOf(WayshrineScreen.class, alex.minecraft().gui.screen());
            assertTrue(view(alex).owner());
            assertEquals(Component.translatable("block.village-quest.guild_wayshrine"), view(alex).name());
            // Only the shrine at x 40 is listed: the shrine being opened is left out of its own
            // destinations.
            assertEquals(List.of(40), view(alex).destinations().stream().map(Payloads.TradeRouteNodeData::x).toList());
            // A guest sees the shrine with the guest's own shrines, none here.
            bea.useBlock(first, Direction.UP);
            assertFalse(view(bea).owner());
            // Destinations belong to the viewer, and this viewer owns none.
            assertEquals(List.of(), view(bea).destinations());
            // The route map lists the same shrines, from none in particular.
            alex.chat("/vq routes");
            // The route map lists both of the player's shrines, since it is not opened from
            // either.
            assertEquals(2, alex.payloads(Payloads.TradeRouteMapPayload.class).getLast().destinations().size());

            // Once the second shrine is broken, the first has no destination left.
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
            // The player stands 3 blocks from the first shrine, near enough to travel.
            alex.player().teleportTo(0.5, 65, 3.5);
            alex.useBlock(first, Direction.UP);
            alex.clickText(Component.translatable("screen.village-quest.wayshrine.travel").getString());
            // Arrival is centred on the second shrine, one block above it (shrine y 65, feet y
            // 66).
            assertEquals(new Vec3(40.5, 66, 0.5), alex.player().position());
            // The view now reports the shrine the player arrived at.
            assertEquals(second, view(alex).shrine());

            // A shrine far from the player, an index past the destinations, and a shrine whose block is gone are
            // refused.
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(first, 1));
            // From the second shrine two others exist, so an index of 2 is past the end.
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(second, 2));
            host.overworld().setBlock(third, Blocks.AIR.defaultBlockState(), 3);
            alex.send(new VillageNetworkPayloads.WayshrineTravelPayload(second, 1));
            // The unchanged position shows that all three requests were refused.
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
            // Surrounding spaces are trimmed from the stored name.
            alex.send(new VillageNetworkPayloads.WayshrineRenamePayload(shrine, "  Old Stones "));
            assertEquals(Component.literal("Old Stones"), view(alex).name());
            bea.send(new VillageNetworkPayloads.WayshrineRenamePayload(shrine, "Bea's"));
            // A non-owner's rename leaves the name unchanged.
            assertEquals(Component.literal("Old Stones"), view(bea).name());

            // restart returns a new host, so the player joins again through it.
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

    @Test
    void afterTheFirstDailyTheJourneyIsTheWelcomeUntilThreeVillagersAreGreetedThenTheVillageThenTheQuestMaster(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            // The village is founded, but the player has not been welcomed.
            ShrineWorld.village(host);
            // Alex has done her first daily (its quest is the quest master's test).
            ShrineWorld.data(host, client).setTradeRouteFlag("guild_intro.first_daily_completed", true);
            client.player().teleportTo(ShrineWorld.CENTRE.getX() + 0.5, ShrineWorld.CENTRE.getY(), ShrineWorld.CENTRE.getZ() + 0.5);
            ShrineWorld.post(client);
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertEquals(0, journey(client).stage());
            assertEquals(Component.translatable("screen.village-quest.notice_journey.welcome"), journey(client).title());
            assertEquals(text("quest.village-quest.guidance.contact"), journey(client).lines().getFirst().getString());

            client.useEntity(ShrineWorld.villager(host, ShrineWorld.CENTRE.offset(0, 0, -2)));
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertEquals(0, journey(client).stage());
            // One greeting is counted out of the three needed.
            assertEquals("Greet the villagers of Brookvale: 1 of 3.", journey(client).lines().getFirst().getString());

            client.useEntity(ShrineWorld.villager(host, ShrineWorld.CENTRE.offset(0, 0, 2)));
            client.useEntity(ShrineWorld.villager(host, ShrineWorld.CENTRE.offset(-2, 0, 0)));
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            // After three greetings the journey moves to stage 5, helping the village with
            // requests.
            assertEquals(5, journey(client).stage());
            assertEquals(Component.literal("Brookvale"), journey(client).title());
            assertEquals("Help Brookvale with a request from its notice board: 0 of 2.",
                    journey(client).lines().getFirst().getString());

            // Two requests delivered (the intro request test's path): Brookvale trusts her, and the journey leads
            // to the quest master again, with the next story arc's step.
            ShrineWorld.data(host, client).setTradeRouteInt(VillageBondService.villageKey(0, "completions"), 2);
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            // With the village helped, the journey returns to the quest master at stage 8, now
            // with the story step.
            assertEquals(8, journey(client).stage());
            assertEquals(List.of("Accept the story quest Shrines Between Roads at the quest master."),
                    journey(client).lines().stream().map(Component::getString).toList());
            client.clickText(text("screen.village-quest.notice_journey.questmaster"));
            assertInstanceOf(QuestMasterScreen.class, client.minecraft().gui.screen());
            List<String> categories = client.payloads(Payloads.QuestMasterPayload.class).getLast().entries().stream()
                    .map(Payloads.QuestMasterEntryData::category).toList();
            // Passing the list as the message shows which categories were present if the check
            // fails.
            assertTrue(categories.contains("weekly") && categories.contains("story"), categories.toString());
        } finally {
            host.stop();
        }
    }
}
