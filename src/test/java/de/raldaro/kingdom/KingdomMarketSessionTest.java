package de.raldaro.kingdom;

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
import net.minecraft.core.registries.BuiltInRegistries;

/** The desk after it opened: refresh, close, upkeep on the tick, and a held trade recovered after a restart. */
class KingdomMarketSessionTest {
    /**
     * The panel is 560 by 315 and centred on a 640 by 360 screen, so its corner is at LEFT 40, TOP
     * 22. Every click below is relative to that corner.
     */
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
            town.client.click(LEFT + 478, TOP + 289);
            MarketPayloads.View refreshed = last(town.client);
            assertEquals(opened.session(), refreshed.session());
            assertTrue(refreshed.revision() > opened.revision() && refreshed.active() && !refreshed.initial());
            // The close box drops the desk: the server no longer answers the session.
            town.client.screen();
            // The close box is 15 in from the panel's right edge and 13 down, which is 585, 35 on
            // the screen.
            town.client.click(LEFT + 560 - 15, TOP + 13);
            assertNull(town.client.minecraft().gui.screen());
            // Views are counted before sending, so the assertion below shows that a REFRESH on the
            // closed session produced no new view.
            int views = town.client.payloads(MarketPayloads.View.class).size();
            town.client.send(new MarketPayloads.Action(refreshed.session(), refreshed.revision(),
                    MarketPayloads.Kind.REFRESH, MarketPayloads.NONE, 1));
            assertEquals(views, town.client.payloads(MarketPayloads.View.class).size());

            // Upkeep on the tick: a desk is refreshed every 100 ticks and closed once 1200 ticks
            // have passed since it opened.
            town.client.useEntity(town.trader());
            MarketPayloads.View reopened = last(town.client);
            town.tick(100);
            assertTrue(last(town.client).revision() > reopened.revision() && last(town.client).active());
            // After 100 + 1100 = 1200 ticks from opening, the desk is still active; the single
            // tick after that closes it.
            town.tick(1100);
            assertTrue(last(town.client).active());
            town.tick(1);
            assertFalse(last(town.client).active());
            assertEquals(MarketPayloads.Feedback.CLOSED, last(town.client).feedback());
            // A desk whose owner walked away is closed on the next tick.
            town.client.useEntity(town.trader());
            assertTrue(last(town.client).active());
            town.away();
            town.tick(1);
            assertFalse(last(town.client).active());
        } finally {
            town.host.stop();
        }
    }

    @Test
    void aHeldTradeIsSettledWhenThePlayerJoinsAfterARestart(@TempDir Path world) throws Exception {
        MarketTown town = MarketTown.open(world);
        // The host is kept in a variable because restart returns a new host, and the finally block
        // must stop whichever one is current.
        var host = town.host;
        try {
            var uuid = town.client.player().getUUID();
            CurrencyService.addBalance(town.host.overworld(), uuid, 1_000L);
            town.near();
            town.client.useEntity(town.trader());
            trade(town.client, 0);
            assertEquals(MarketPayloads.Feedback.COMMITTED, last(town.client).feedback());
            // The balance after the first committed trade is the baseline that the held trade must
            // leave untouched.
            long balance = CurrencyService.getBalance(town.host.overworld(), uuid);
            var bought = town.state().markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst();
            // The player file cannot be written when the next trade is checked, so it is held half-way.
            Path blocked = town.host.worldFolder().resolve("playerdata").resolve(uuid + ".dat");
            // A directory in place of the player file makes writing it fail while the second trade
            // is checked.
            Files.delete(blocked);
            Files.createDirectories(blocked.resolve("in-the-way"));
            trade(town.client, 0);
            assertEquals(MarketPayloads.Feedback.HELD, last(town.client).feedback());
            assertEquals(1, town.state().markets().pending(uuid).size());
            // Nothing changed hands, and the view offers no trade while one is pending.
            assertEquals(balance, CurrencyService.getBalance(town.host.overworld(), uuid));
            assertEquals(bought.offer().lot(), KingdomMarketDeskTest.count(town.client.player(),
                    BuiltInRegistries.ITEM.getValue(bought.offer().item())));
            assertTrue(last(town.client).rows().stream().allMatch(row -> row.buyQuote().equals(MarketPayloads.NONE)));
            // This is the stock while the trade is held; it is compared with the stock loaded
            // after the restart.
            var reserved = town.state().markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst();
            // The blocker is removed before the restart so the player file can be written again.
            Files.delete(blocked.resolve("in-the-way"));
            Files.delete(blocked);

            host = host.restart();
            var state = LivingKingdomsState.get(host.server());
            // The market state came back from disk: the visit, its stock and the pending receipt.
            assertEquals(reserved, state.markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst());
            assertEquals(1, state.markets().pending(uuid).size());
            host.join("Mara");
            // Joining settles it: nothing had moved, so it is called off and the reserved stock is back.
            assertEquals(0, state.markets().pending(uuid).size());
            var wallet = QuestState.get(host.server()).getPlayerData(uuid).marketWallet().marker().orElseThrow();
            assertEquals(MarketTransferMarker.Stage.CANCELLED, wallet.stage());
            assertEquals(balance, CurrencyService.getBalance(host.overworld(), uuid));
            // The reserved stock is returned, so the first good equals its state before the held
            // trade.
            assertEquals(bought, state.markets().visit(town.village).orElseThrow().traders().getFirst().goods().getFirst());
        } finally {
            host.stop();
        }
    }
}
