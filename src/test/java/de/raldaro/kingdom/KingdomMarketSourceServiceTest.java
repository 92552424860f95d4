package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

class KingdomMarketSourceServiceTest {
    @Test
    void sourcesStayHeldWhileTheHostHasNoRecipesOrLootTables(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // Built on server start from the host's (empty) data: incomplete, so no buyback is offered.
            assertFalse(KingdomMarketSourceService.ready(host.server()));
            assertFalse(LivingKingdomsState.get(host.server()).marketSources().ready());
        } finally {
            host.stop();
        }
    }
}
