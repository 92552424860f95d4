package de.raldaro.kingdom;

import static de.raldaro.kingdom.KingdomMarketDeskTest.click;
import static de.raldaro.kingdom.KingdomMarketDeskTest.last;
import static de.raldaro.kingdom.KingdomMarketDeskTest.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.MarketPayloads;

/** The desk after it opened: refresh, close, upkeep on the tick, and a held trade recovered after a restart. */
class KingdomMarketSessionTest {
    private static final int LEFT = (640 - 560) / 2;
    private static final int TOP = (360 - 315) / 2;

    @Test
    void refreshingClosingAndTheDesksUpkeep(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            town.near();
            town.client.useEntity(town.trader());
            MarketPayloads.View opened = last(town.client);
            town.client.screen();
            // Refresh (the button at 428, 281) answers with a new view of the same desk.
            click(town, LEFT + 478, TOP + 289);
            MarketPayloads.View refreshed = last(town.client);
            assertEquals(opened.session(), refreshed.session());
            assertTrue(refreshed.revision() > opened.revision() && refreshed.active() && !refreshed.initial());
            // The close box drops the desk: the server no longer answers the session.
            town.client.screen();
            click(town, LEFT + 560 - 15, TOP + 13);
            assertNull(town.client.minecraft().gui.screen());
            int views = town.client.payloads(MarketPayloads.View.class).size();
            town.client.send(new MarketPayloads.Action(refreshed.session(), refreshed.revision(),
                    MarketPayloads.Kind.REFRESH, MarketPayloads.NONE, 1));
            assertEquals(views, town.client.payloads(MarketPayloads.View.class).size());

            // A new desk is refreshed every 100 ticks and closed 1200 ticks after it opened.
            town.client.useEntity(town.trader());
            MarketPayloads.View reopened = last(town.client);
            town.tick(100);
            assertTrue(last(town.client).revision() > reopened.revision() && last(town.client).active());
            town.tick(1099);
            assertTrue(last(town.client).active());
            town.tick(1);
            assertFalse(last(town.client).active());
            assertEquals(MarketPayloads.Feedback.CLOSED, last(town.client).feedback());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void aHeldTradeIsSettledWhenThePlayerJoinsAfterARestart(@TempDir Path world) throws Exception {
        MarketTown town = MarketTown.open(world);
        var uuid = town.client.player().getUUID();
        CurrencyService.addBalance(town.host.overworld(), uuid, 1_000L);
        town.near();
        town.client.useEntity(town.trader());
        trade(town.client, 0);
        assertEquals(MarketPayloads.Feedback.COMMITTED, last(town.client).feedback());
        long balance = CurrencyService.getBalance(town.host.overworld(), uuid);
        var stock = town.state().markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst();
        // The player file cannot be written when the next trade is checked, so it is held half-way.
        Path blocked = town.host.worldFolder().resolve("playerdata").resolve(uuid + ".dat");
        Files.delete(blocked);
        Files.createDirectories(blocked.resolve("in-the-way"));
        trade(town.client, 0);
        assertEquals(MarketPayloads.Feedback.HELD, last(town.client).feedback());
        assertEquals(1, town.state().markets().pending(uuid).size());
        Files.delete(blocked.resolve("in-the-way"));
        Files.delete(blocked);

        var host = town.host.restart();
        try {
            var state = LivingKingdomsState.get(host.server());
            // The market state came back from disk: the visit and the stock the first trade took.
            assertEquals(stock, state.markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst());
            assertEquals(1, state.markets().pending(uuid).size());
            host.join("Mara");
            assertEquals(0, state.markets().pending(uuid).size());
            var wallet = QuestState.get(host.server()).getPlayerData(uuid).marketWallet().marker().orElseThrow();
            assertEquals(de.raldaro.kingdom.MarketTransferMarker.Stage.CANCELLED, wallet.stage());
            assertEquals(balance, CurrencyService.getBalance(host.overworld(), uuid));
        } finally {
            host.stop();
        }
    }
}
