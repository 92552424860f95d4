package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.network.VillageNetworkPayloads;

import java.nio.file.Path;

import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageBondServiceTest {
    @Test
    void theNoticeJourneyLeadsToTheBoardsRequestsAndWayshrinesGoNowhere(@TempDir Path world) {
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
}
