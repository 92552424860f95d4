package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The market day over game days: the trader staffs the stand in the morning, leaves in the evening, comes back. */
class KingdomMarketDayTest {
    @Test
    void theTraderLeavesAtTheEndOfTheMarketDayAndReturnsTheNextMorning(@TempDir Path world) {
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
        } finally {
            town.host.stop();
        }
    }
}
