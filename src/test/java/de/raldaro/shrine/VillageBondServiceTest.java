package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.client.screen.QuestMasterScreen;
import de.raldaro.network.VillageNetworkPayloads;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageBondServiceTest {
    private static VillageNetworkPayloads.NoticeJourneyPayload journey(Client client) {
        return client.payloads(VillageNetworkPayloads.NoticeJourneyPayload.class).getLast();
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    @Test
    void theNoticePostOpensTheJourneyToTheQuestMasterAndTheRequestsAndWayshrinesGoNowhere(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = ShrineWorld.welcomedAlex(host);
            // A new player's single current step is the first daily: the journey leads to the quest master.
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertInstanceOf(NoticeJourneyScreen.class, client.minecraft().gui.screen());
            assertEquals(8, journey(client).stage());
            assertEquals(Component.literal("Brookvale"), journey(client).title());
            assertEquals(List.of(text("quest.village-quest.guidance.choose_daily")),
                    journey(client).lines().stream().map(Component::getString).toList());
            client.clickText(text("screen.village-quest.notice_journey.questmaster"));
            assertInstanceOf(QuestMasterScreen.class, client.minecraft().gui.screen());

            // Its requests button leads to the board.
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertTrue(journey(client).requests());
            client.clickText(text("screen.village-quest.notice_journey.requests"));
            assertInstanceOf(GuildNoticeBoardScreen.class, client.minecraft().gui.screen());
            assertEquals(3, client.payloads(VillageNetworkPayloads.NoticeBoardPayload.class).getLast().offers().size());

            // No wayshrine network exists: travel and renaming change nothing.
            Vec3 at = client.player().position();
            client.send(new VillageNetworkPayloads.WayshrineTravelPayload(ShrineWorld.BOARD, 0));
            client.send(new VillageNetworkPayloads.WayshrineRenamePayload(ShrineWorld.BOARD, "Home"));
            assertTrue(client.connected());
            assertEquals(at, client.player().position());
        } finally {
            host.stop();
        }
    }

    @Test
    void afterTheFirstDailyTheJourneyIsTheWelcomeUntilThreeVillagersAreGreetedThenTheVillage(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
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
            assertEquals("Greet the villagers of Brookvale: 1 of 3.", journey(client).lines().getFirst().getString());

            client.useEntity(ShrineWorld.villager(host, ShrineWorld.CENTRE.offset(0, 0, 2)));
            client.useEntity(ShrineWorld.villager(host, ShrineWorld.CENTRE.offset(-2, 0, 0)));
            client.useBlock(ShrineWorld.BOARD, Direction.WEST);
            assertEquals(5, journey(client).stage());
            assertEquals(Component.literal("Brookvale"), journey(client).title());
            assertEquals("Help Brookvale with a request from its notice board: 0 of 2.",
                    journey(client).lines().getFirst().getString());
        } finally {
            host.stop();
        }
    }
}
