package de.raldaro.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;

import host.Client;
import host.Host;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tracker follows the client's default only until the player chooses; the choice is saved with
 * the quest state, and only a modded client is sent the tracker.
 */
class QuestTrackerServiceTest {
    @Test
    void playersChoiceOutlastsClientDefaultsAndRestarts(@TempDir Path world) {
        Host host = Host.start(world);
        Client alice = host.join("Alice");
        UUID id = alice.player().getUUID();

        // Before any choice the client's default applies: off.
        QuestTrackerService.applyClientDefault(host.overworld(), alice.player(), false);
        host.flush();
        assertFalse(last(alice).enabled());

        // Toggling is the player's choice and wins over later defaults.
        QuestTrackerService.toggle(host.overworld(), alice.player());
        host.flush();
        assertTrue(last(alice).enabled());

        // A default the client sends later no longer turns it off.
        QuestTrackerService.applyClientDefault(host.overworld(), alice.player(), false);
        host.flush();
        assertTrue(last(alice).enabled());

        Client bob = host.joinPlain("Bob");
        // A plain client is never sent a tracker payload, even on an explicit refresh.
        QuestTrackerService.refresh(host.overworld(), bob.player());
        host.flush();
        assertTrue(bob.payloads(Payloads.QuestTrackerPayload.class).isEmpty());

        host = host.restart();
        Client again = host.join("Alice");
        // After the restart the saved choice still beats a default of false.
        QuestTrackerService.applyClientDefault(host.overworld(), again.player(), false);
        assertTrue(QuestState.get(host.server()).getPlayerData(id).isQuestTrackerEnabled());
        host.stop();
    }

    private static Payloads.QuestTrackerPayload last(Client client) {
        List<Payloads.QuestTrackerPayload> received = client.payloads(Payloads.QuestTrackerPayload.class);
        // Fails with a clear assertion rather than the exception getLast throws on an empty list.
        assertFalse(received.isEmpty());
        return received.getLast();
    }
}
