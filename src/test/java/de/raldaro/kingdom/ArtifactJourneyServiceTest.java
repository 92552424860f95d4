/*
 * Checks that the council command taking a village as the Artifact Journey target refuses a player
 * until her quest data opens the journey, and then accepts. The village is settled, she stands at
 * its council and fresh council evidence is awaited before each attempt. The first attempt expects
 * the refusal text and no stored target. The second comes after the guild finale flag, the Living
 * Kingdoms completion and one id per archive piece are set, and expects the confirmation with the
 * village's id stored as target.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.data.QuestState;
import host.Client;
import host.Host;

class ArtifactJourneyServiceTest {
    @Test
    void theCouncilTakesTheJourneyTargetOnlyOnceTheJourneyIsOpen(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            alice.player().snapTo(0.5, 64, 3.5, 180, 0);
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);

            alice.chat("/vq artifacts target");

            // The refusal names both conditions at once, so this one reply covers standing in the
            // wrong place and having the journey closed.
            assertEquals("Stand at the council of a village you manage, with the Artifact Journey open to you.",
                    alice.messages().getLast());
            var data = QuestState.get(host.server()).getPlayerData(alice.player().getUUID());
            // A refused command leaves the target unset, so the stored value stays null here.
            assertNull(ArtifactJourneyProgress.target(data));

            // Open once the guild town's finale, the Living Kingdoms arc and all ten archive pieces are behind her.
            data.setMilestoneFlag("guild_town.reward.finale", true);
            data.setStoryCompleted("living_kingdoms", true);
            // Each archive piece counts as earned once its id entry holds some string; a random
            // UUID per piece is enough, and the loop covers every value of the enum.
            for (GuildArchiveService.ArchiveItem item : GuildArchiveService.ArchiveItem.values()) {
                data.setTradeRouteString("archive." + item.key() + ".id", java.util.UUID.randomUUID().toString());
            }
            // The evidence is awaited again before the retry, in the same order the first attempt
            // used.
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
            alice.chat("/vq artifacts target");
            assertEquals("The Artifact Journey now leads to this village.", alice.messages().getLast());
            assertEquals(village.id, ArtifactJourneyProgress.target(data));
        } finally {
            host.stop();
        }
    }
}
