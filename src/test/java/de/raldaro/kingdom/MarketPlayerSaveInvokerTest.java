/*
 * Saves a player through the mixin interface on the server's player list, then reads the stored
 * player tag back from that same storage. The experience level of 7 given beforehand must appear
 * as XpLevel.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.mixin.MarketPlayerSaveInvoker;
import host.Host;
import net.minecraft.server.level.ServerPlayer;

class MarketPlayerSaveInvokerTest {
    @Test
    void savesThePlayerFileThroughThePlayerList(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            ServerPlayer player = host.join("Alice").player();
            player.giveExperienceLevels(7);
            var invoker = (MarketPlayerSaveInvoker) host.server().getPlayerList();
            invoker.villageQuest$saveMarketPlayer(player);
            var saved = invoker.villageQuest$marketPlayerStorage().load(player.nameAndId()).orElseThrow();
            // The -1 fallback keeps a missing XpLevel key apart from any real level.
            assertEquals(7, saved.getIntOr("XpLevel", -1));
        } finally {
            host.stop();
        }
    }
}
