/*
 * Exercises parties through the quest master's party panel with three players. Each action is a
 * QuestMasterPartyActionPayload that carries the session of the client's latest panel view, so a
 * panel must be opened before any action. The test covers an invite, a wrong-target accept that is
 * ignored, a real accept, and an invite from a non-leader that goes nowhere. It then checks that
 * membership survives a host restart and that one member leaving dissolves a party of two.
 */
package de.raldaro.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.network.Payloads;
import de.raldaro.questmaster.QuestMasterUiService;
import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;

/** Parties through the quest master's party panel: invite, join, leave; kept over a restart. */
class QuestPartyServiceTest {
    /**
     * Action codes sent in the payload's action field, as listed here: INVITE 1, ACCEPT 2, LEAVE
     * 4.
     */
    private static final int INVITE = 1, ACCEPT = 2, LEAVE = 4;

    @Test
    void anInvitationIsAcceptedAndThePartyOutlastsARestart(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            Client bea = host.join("Bea");
            Client cid = host.join("Cid");
            UUID alexId = alex.player().getUUID(), beaId = bea.player().getUUID(), cidId = cid.player().getUUID();
            // Opening and flushing gives each client a QuestMasterPayload with a session, which
            // party() needs.
            open(host, alex);
            open(host, bea);
            // Alex sees the others as players to invite.
            assertEquals(List.of(beaId, cidId), last(alex).party().others().stream()
                    .map(Payloads.QuestMasterPartyMemberData::id).toList());

            party(alex, INVITE, beaId);
            assertEquals(Component.translatable("message.village-quest.party.invited", alex.player().getDisplayName())
                    .getString(), bea.messages().getLast());
            Payloads.QuestMasterPartyData offer = last(bea).party();
            assertTrue(offer.others().getFirst().invitation());
            // Accepting the invitation of someone else changes nothing.
            party(bea, ACCEPT, cidId);
            assertFalse(QuestPartyService.inParty(beaId));
            party(bea, ACCEPT, alexId);
            assertTrue(last(bea).party().active());
            assertTrue(last(alex).party().leader());
            assertEquals(List.of(alexId, beaId), last(alex).party().members().stream()
                    .map(Payloads.QuestMasterPartyMemberData::id).toList());
            // Only the leader invites.
            party(bea, INVITE, cidId);
            assertFalse(cid.messages().stream().anyMatch(m -> m.contains("Bea")));

            // restart() returns a new Host, and the old clients are gone, so both players join
            // again before party membership is queried.
            host = host.restart();
            alex = host.join("Alex");
            bea = host.join("Bea");
            assertTrue(QuestPartyService.inParty(alexId) && QuestPartyService.inParty(beaId));
            // A party of one dissolves when the other leaves.
            open(host, bea);
            party(bea, LEAVE, beaId);
            assertFalse(QuestPartyService.inParty(alexId));
            assertFalse(QuestPartyService.inParty(beaId));
        } finally {
            host.stop();
        }
    }

    private static void open(Host host, Client client) {
        QuestMasterUiService.open(host.overworld(), client.player());
        host.flush();
    }

    /**
     * The session always comes from the client's newest view, so a reopened panel replaces the
     * session used by later actions.
     */
    private static void party(Client client, int action, UUID target) {
        client.send(new Payloads.QuestMasterPartyActionPayload(last(client).session(), action, target));
    }

    private static Payloads.QuestMasterPayload last(Client client) {
        return client.payloads(Payloads.QuestMasterPayload.class).getLast();
    }
}
