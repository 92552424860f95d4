package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.economy.CurrencyService;
import de.raldaro.network.MarketPayloads;

/**
 * The market day over game days: the trader staffs the stand in the morning, leaves in the evening, comes back, also
 * after a restart of the world.
 */
class KingdomMarketDayTest {
    @Test
    void theTraderLeavesAtTheEndOfTheMarketDayAndReturnsTheNextMorningAlsoAfterARestart(@TempDir Path world) {
        MarketTown town = MarketTown.open(world);
        try {
            var first = town.state().markets().visit(town.village).orElseThrow();
            var body = town.trader().getUUID();
            while (Math.floorMod(town.host.overworld().getOverworldClockTime(), 24_000L) < 12_100L) town.tick(1);
            assertFalse(town.state().markets().visit(town.village).orElseThrow().open());
            assertNull(town.trader());
            while (Math.floorMod(town.host.overworld().getOverworldClockTime(), 24_000L) != 1_200L) town.tick(1);
            var next = town.state().markets().visit(town.village).orElseThrow();
            assertTrue(next.open());
            assertNotEquals(first.id(), next.id());
            assertEquals(MarketTown.STAND, town.trader().blockPosition());
            assertNotEquals(body, town.trader().getUUID());

            // A restart on that day's evening: the world folder keeps the clocks and the player file her place, so
            // the market opens again the next morning and she can buy.
            while (town.host.overworld().getOverworldClockTime() < 36_100L) town.tick(1);
            long time = town.host.overworld().getGameTime();
            var waiting = town.client.player().position();
            town.host = town.host.restart();
            town.client = town.host.join("Mara");
            town.build();
            // The game time and the player's position must both survive the restart, as the
            // restart is taken from saved state.
            assertEquals(time, town.host.overworld().getGameTime());
            assertEquals(waiting, town.client.player().position());
            while (Math.floorMod(town.host.overworld().getOverworldClockTime(), 24_000L) != 1_200L) town.tick(1);
            assertTrue(town.state().markets().visit(town.village).orElseThrow().open());
            assertEquals(MarketTown.STAND, town.trader().blockPosition());
            CurrencyService.addBalance(town.host.overworld(), town.client.player().getUUID(), 1_000L);
            town.near();
            town.client.useEntity(town.trader());
            KingdomMarketDeskTest.trade(town.client, 0);
            assertEquals(MarketPayloads.Feedback.COMMITTED, KingdomMarketDeskTest.last(town.client).feedback());
        } finally {
            town.host.stop();
        }
    }
}
