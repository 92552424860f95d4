package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.PlayerQuestData;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;

class KingdomAutonomyServiceTest {
    /**
     * Name-based UUID as offline-mode Minecraft derives it for a player named Alice, so it matches
     * the client joined below.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    @Test
    void aDayOfCaravansOnAnActiveRouteMakesTheLeadersAskForASupplyDeal(@TempDir Path world) throws IOException {
        // Alice's network on disk: Farwell in slot 0, home in 1, both granaries short of wheat.
        KingdomCrisisServiceTest.unsupplied(world, 2);
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            var farwell = KingdomPeopleVillage.farwell(host, ALICE);
            KingdomPeopleVillage.confirmCouncil(host, ALICE, farwell.id(), new BlockPos(64, 64, 0));
            PlayerQuestData data = village.asContact(host, ALICE);
            // Her caravan route from home to Farwell (whose arrival is now its council).
            UUID route = village.routeTo(host, data, farwell.id());
            LivingKingdomsState state = LivingKingdomsState.get(host.server());

            // A caravan arrives during the first game day on the road.
            host.tick(100);
            state.relations().delivered(village.id, farwell.id(), ALICE, route, 1);
            // 100 + 24_200 = 24_300 ticks, just past one full game day of 24_000 ticks, so the day
            // with the caravan is over before the request is read.
            host.tick(24_200);
            assertEquals(KingdomDiplomacy.Type.SUPPLY,
                    state.autonomy().between(village.id, farwell.id()).orElseThrow().request());
            // The news reaches her with the next digest, from whichever of her two councils noticed first.
            host.tick(1_200);
            // (?s) lets .* span line breaks in a message, and both name orders pass because either
            // council may send the digest.
            assertTrue(alice.messages().stream().anyMatch(m -> m.matches("(?s).*The leaders of "
                    + "(Testford and Farwell|Farwell and Testford) ask your council for a deal: Supply\\.")),
                    alice.messages().toString());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the host running.
            host.stop();
        }
    }
}
