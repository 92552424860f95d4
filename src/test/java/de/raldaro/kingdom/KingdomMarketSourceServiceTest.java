package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

class KingdomMarketSourceServiceTest {
    private static final Identifier WHEAT = Identifier.withDefaultNamespace("wheat");

    @Test
    void sourcesAreBuiltOnStartAndAfterEachReloadAndHeldWhileDataIsMissing(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            var sources = LivingKingdomsState.get(host.server()).marketSources();
            // Built on server start from the host's (empty) data: incomplete, so no buyback is offered.
            assertFalse(KingdomMarketSourceService.ready(host.server()));
            assertFalse(sources.ready());

            // A reload with a loot table for every sold block and readable recipes makes them ready, with a price
            // ceiling for the grain the recipes close over.
            MarketTown.loadMarketData(host, null);
            assertTrue(KingdomMarketSourceService.ready(host.server()));
            assertTrue(sources.source(WHEAT).price() > 0);

            // One sold block's loot table missing (the barrel's) holds them all again.
            MarketTown.loadMarketData(host, Items.BARREL);
            assertFalse(KingdomMarketSourceService.ready(host.server()));
            assertEquals(0L, sources.source(WHEAT).price());
            assertEquals(Optional.of(Identifier.withDefaultNamespace("barrel")),
                    NativeMarketSourceBuilder.buildRegional(host.server()).unprovenItem());

            // So do recipes the rules cannot read (none at all), although every loot table is there.
            MarketTown.loadMarketData(host, null);
            host.reload(List.of(), MarketTown.lootTables(null));
            assertFalse(KingdomMarketSourceService.ready(host.server()));
        } finally {
            host.stop();
        }
    }
}
