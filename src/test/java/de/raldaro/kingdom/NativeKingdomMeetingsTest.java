/*
 * Checks the friendship meeting between a founded village and a second kingdom on a hosted server.
 * The test founds Alice's village and the Farwell kingdom, confirms a council position for Farwell
 * and prepares a friendship. It then has Alice meet Farwell and inspects the saved diplomacy, the
 * village's visitors and Alice's chat.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;

class NativeKingdomMeetingsTest {
    @Test
    void aFriendshipIsSignedWhenTheInvitedLeaderMeetsTheHostAtItsCouncil(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            UUID id = alice.player().getUUID();
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            var farwell = KingdomPeopleVillage.farwell(host, id);
            KingdomPeopleVillage.confirmCouncil(host, id, farwell.id(), new BlockPos(64, 64, 0));
            assertEquals(KingdomDiplomacy.Status.PREPARED,
                    village.agree(host, id, farwell.id(), KingdomDiplomacy.Type.FRIENDSHIP).status());
            // The meeting only happens after the server has run 100 ticks past the prepared
            // agreement.
            host.tick(100);

            // The message count is taken before the meeting so that the final check reads only
            // messages sent from the meeting on.
            int before = alice.messages().size();
            assertEquals("screen.village-quest.building.diplomacy_saved", village.meet(host, alice, farwell.id()));
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            // orElseThrow fails the test when no friendship record joins the two kingdom ids.
            var signed = state.diplomacy().between(village.id, farwell.id(), KingdomDiplomacy.Type.FRIENDSHIP)
                    .orElseThrow();
            assertEquals(KingdomDiplomacy.Status.SIGNED, signed.status());
            assertTrue(state.diplomacy().met(signed));
            // Farwell's leader went home again.
            assertTrue(state.people().visitors(village.id).isEmpty());
            // getLast takes the newest message after the meeting. If the meeting sent none, the
            // sublist is empty and getLast throws.
            String said = alice.messages().subList(before, alice.messages().size()).getLast();
            assertTrue(said.endsWith("meet at the council and sign the friendship of Testford and Farwell."), said);
        } finally {
            // The server is stopped in finally, so it also shuts down when an assertion fails.
            host.stop();
        }
    }
}
