/*
 * Follows the trade-route map from a player's first use to a dispatched caravan. Before any
 * village exists, the map has no lines and shows a no-home note. After three villages are founded
 * and the network opens in Brookvale, it shows two lines with Ashford first, both running at once.
 * The test clicks survey, pause and resume on the first line, then closes the screen to end its
 * session, and checks that an action sent with the old session draws no new map. Finally, the
 * caravan master opened from the map shows the player's reputation, and dispatch moves the held
 * stack onto route 0. village() is shared with the dispatch test.
 */
package de.raldaro.caravan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.CaravanMasterScreen;
import de.raldaro.client.screen.TradeRouteMapScreen;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.Payloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.village.VillageLifeState;

import java.nio.file.Path;
import java.util.UUID;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeRouteServiceTest {
    private static Payloads.TradeRouteMapPayload map(Client client) {
        // Returns the newest map payload; each click yields a fresh one, so callers re-read it
        // after every action.
        return client.payloads(Payloads.TradeRouteMapPayload.class).getLast();
    }

    /** The availability's translation key, without its prefix. */
    private static String availability(Payloads.TradeRouteLineData line) {
        // Takes the key of the line's translatable availability text and cuts off the fixed
        // prefix, leaving short states such as "active" or "player_paused"; the cast throws
        // ClassCastException if the text is not translatable.
        return ((net.minecraft.network.chat.contents.TranslatableContents) line.availability().getContents()).getKey()
                .substring("screen.village-quest.trade_route.availability.".length());
    }

    /** A founded village with its first zone around its anchor at height 64. */
    static void village(Host host, int x, int z, String name) {
        // Registers a custom overworld village with random ids for it and its founder, then
        // confirms a zone 12 blocks each way in x and z and from y 56 to 72, which must come back
        // APPLIED; orElseThrow fails the calling test if registration is refused.
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        UUID founder = UUID.randomUUID();
        UUID id = state.registerCustom(UUID.randomUUID(), founder, new VillageLifeState.VillageKey("minecraft:overworld",
                x, z), new BlockPos(x, 64, z), name).orElseThrow().id();
        assertEquals(LivingKingdomsState.Mutation.APPLIED, state.confirmZone(founder, id, 0,
                new LivingKingdomsState.Zone(x - 12, x + 12, 56, 72, z - 12, z + 12)));
    }

    @Test
    void routesArePausedAndSurveyedOnTheMapAndACaravanTakesTheCargoInHand(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            client.chat("/vq routes");
            assertInstanceOf(TradeRouteMapScreen.class, client.minecraft().gui.screen());
            assertEquals(0, map(client).lines().size());
            assertEquals(Component.translatable("screen.village-quest.trade_route.no_home"), map(client).notes().getFirst());

            // The story opens the player's network in the village they stand in, Brookvale.
            village(host, 0, 0, "Brookvale");
            village(host, 200, 0, "Ashford");
            village(host, -300, 40, "Colebrook");
            client.player().teleportTo(0.5, 64, 0.5);
            TradeRouteService.initializeProvisionalNetwork(host.overworld(), client.player());
            // Slots 0 to 35 cover the hotbar and main inventory; the ledger only has to appear in
            // one of them.
            assertTrue(java.util.stream.IntStream.range(0, 36).anyMatch(slot -> client.player().getInventory().getItem(slot)
                    .is(de.raldaro.registry.ModItems.CARAVAN_LEDGER)), "the caravan ledger is handed over");

            client.chat("/vq routes");
            // This payload is kept for its session id, which the stale action further down reuses
            // after the screen has closed.
            Payloads.TradeRouteMapPayload map = map(client);
            assertEquals(2, map.lines().size());
            assertEquals(Component.literal("Ashford"), map.lines().getFirst().name());
            // A new route runs at once: the network took both ends' anchors when it opened.
            assertEquals("active", availability(map.lines().getFirst()));
            client.clickText(Component.translatable("screen.village-quest.trade_route.survey").getString());
            assertTrue(map(client).lines().getFirst().surveying());
            // Advances the world past SURVEY_TICKS with 20 ticks to spare, so the survey time has
            // run out before pause is clicked.
            host.tick(TradeRouteService.SURVEY_TICKS + 20);
            client.clickText(Component.translatable("screen.village-quest.trade_route.pause").getString());
            assertTrue(map(client).lines().getFirst().stopped());
            assertEquals("player_paused", availability(map(client).lines().getFirst()));
            client.clickText(Component.translatable("screen.village-quest.trade_route.resume").getString());
            assertEquals("active", availability(map(client).lines().getFirst()));
            // The screen closes its session: its buttons' actions then go nowhere.
            client.act(() -> client.minecraft().gui.screen().onClose());
            host.flush();
            int maps = client.payloads(Payloads.TradeRouteMapPayload.class).size();
            client.send(new Payloads.TradeRouteActionPayload(map.session(), 0, 1));
            assertEquals(maps, client.payloads(Payloads.TradeRouteMapPayload.class).size());

            // The map's button opens the caravan master with the player's standing; the stack in hand goes along the
            // open route.
            client.chat("/vq routes");
            client.clickText(Component.translatable("screen.village-quest.caravan_master.title").getString());
            assertInstanceOf(CaravanMasterScreen.class, client.minecraft().gui.screen());
            var standing = client.payloads(ReputationPayloads.ViewPayload.class).getLast().view();
            // The score text is built with the same translation key and the numbers from the
            // newest reputation view, so the screen must show exactly that standing.
            assertTrue(client.screen().contains(Component.translatable("screen.village-quest.reputation.score",
                    standing.score(), standing.maxScore()).getString()), client.screen());
            client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 12));
            client.clickText(Component.translatable("screen.village-quest.caravan_master.dispatch").getString());
            assertTrue(client.player().getMainHandItem().isEmpty());
            // The counter under route 0's trip_count key reads 12, the size of the wheat stack
            // taken from the hand.
            assertEquals(12, QuestState.get(host.server()).getPlayerData(client.player().getUUID())
                    .getTradeRouteInt(TradeRouteData.routeKey(0, "trip_count")));
            assertFalse(map(client).lines().getFirst().cargo().getString().isEmpty());
        } finally {
            host.stop();
        }
    }
}
