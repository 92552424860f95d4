package de.raldaro.kingdom;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import host.Host;

class ZzProbeV4bTest {
    @Test
    void probe(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        var out = new StringBuilder();
        MarketTown.loadMarketData(host, null);
        out.append("ready=").append(KingdomMarketSourceService.ready(host.server())).append('\n');
        var snap = NativeMarketSourceBuilder.buildRegional(host.server());
        out.append("complete=").append(snap.complete()).append(" unproven=").append(snap.unprovenItem()).append(" reach=").append(snap.reachable()).append(" bounds=").append(snap.bounds()).append('\n');
        var lookup = host.server().reloadableRegistries().lookup();
        var recipes = host.server().getRecipeManager().getRecipes().stream().map(h -> h.value()).toList();
        var r = NativeMarketSourceBuilder.readRecipes(recipes, lookup);
        out.append("recipes=").append(r).append('\n');
        out.append("readAll=").append(NativeMarketRecipeRules.readAll(recipes, lookup)).append('\n');
        java.nio.file.Files.writeString(Path.of("/tmp/v4b/probe.txt"), out.toString());
        host.stop();
    }
}
