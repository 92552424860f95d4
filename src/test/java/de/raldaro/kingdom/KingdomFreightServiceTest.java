/*
 * Tests that one caravan delivery of wheat to the market town counts twice. It must count toward
 * the town's village-network need and toward a store-delivery deed for both the sending village
 * and the town. The test saves a network needing a granary harvest, founds the town and gives Mara
 * a granary contact with it. It registers Ashford with a confirmed zone, surveys routes from
 * Ashford and loads a caravan with wheat. It then ticks past the journey before checking the
 * player's deeds and the market snapshot.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;
import de.raldaro.village.VillageNeed;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class KingdomFreightServiceTest {
    @Test
    void freightArrivingAtTheMarketTownCountsForItsNeedAndForBothVillagesDeeds(@TempDir Path world) throws Exception {
        // The network is saved before the town is founded, so it exists when the host starts.
        MarketTown.savedNetwork(world, VillageNeed.GRANARY_HARVEST);
        MarketTown town = MarketTown.founded(world);
        try {
            var client = town.client;
            UUID mara = client.player().getUUID();
            var data = QuestState.get(town.host.server()).getPlayerData(mara);
            // The contact is made with the town's own village under a granary bond.
            VillageContactService.establish(data, town.state().village(town.village).orElseThrow(),
                    VillageBondType.GRANARY);
            // Mara's home is Ashford, 200 blocks east; its route leads to the market town.
            UUID founder = UUID.randomUUID();
            UUID ashford = town.state().registerCustom(UUID.randomUUID(), founder,
                    new VillageLifeState.VillageKey("minecraft:overworld", 200, 0), new BlockPos(200, 64, 0), "Ashford")
                    .orElseThrow().id();
            // The zone's bounds bracket Ashford's block position 200, 64, 0: x 188 to 212, y 56 to
            // 72, z -12 to 12. The test needs the confirmation to be applied.
            assertEquals(LivingKingdomsState.Mutation.APPLIED, town.state().confirmZone(founder, ashford, 0,
                    new LivingKingdomsState.Zone(188, 212, 56, 72, -12, 12)));
            // Mara stands in Ashford so the provisional network and the survey start from her
            // home.
            client.player().teleportTo(200.5, 64, 0.5);
            TradeRouteService.initializeProvisionalNetwork(town.host.overworld(), client.player());
            client.chat("/vq routes");
            client.clickText(Component.translatable("screen.village-quest.trade_route.survey").getString());
            // The survey runs for 1220 ticks before the caravan master is used.
            town.host.tick(1_220);

            // A caravan takes twelve wheat, which the town needs, and arrives after 1000 ticks on the road.
            client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 12));
            // The second action takes its session from the latest trade route map payload, so it
            // must follow the first.
            client.send(new VillageNetworkPayloads.CaravanMasterActionPayload(0, -1, 0));
            client.send(new VillageNetworkPayloads.CaravanMasterActionPayload(
                    client.payloads(Payloads.TradeRouteMapPayload.class).getLast().session(), 0, 1));
            // An empty hand shows the twelve wheat were taken into the caravan.
            assertTrue(client.player().getMainHandItem().isEmpty());
            // Ticking 1020 covers the 1000 ticks on the road with a margin.
            town.host.tick(1_020);

            assertTrue(KingdomStoryProgress.hasProject(data, ashford, KingdomStoryProgress.Deed.STORE_DELIVERY));
            assertTrue(KingdomStoryProgress.hasProject(data, town.village, KingdomStoryProgress.Deed.STORE_DELIVERY));
            var need = LivingVillageNetworkState.get(town.host.server()).marketSnapshot(mara, 0).orElseThrow();
            // A revision of 1 shows that the delivery made one recorded change, while the need
            // stays the granary harvest.
            assertEquals(1, need.revision());
            assertEquals(VillageNeed.GRANARY_HARVEST, need.need());
        } finally {
            town.host.stop();
        }
    }
}
