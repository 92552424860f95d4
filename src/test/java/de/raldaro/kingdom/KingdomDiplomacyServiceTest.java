package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.network.BuildingPayloads;
import host.Client;
import host.Host;
import net.minecraft.core.Direction;

class KingdomDiplomacyServiceTest {
    /** Sends the desk's offer to the partner on the terms, for the last view received. */
    private static void offer(Host host, Client client, java.util.UUID partner, int terms) {
        // The desk takes one action every two ticks.
        host.tick(2);
        BuildingPayloads.View view = client.payloads(BuildingPayloads.View.class).getLast();
        BuildingPayloads.Partner row = view.diplomacy().partners().stream()
                .filter(p -> p.village().equals(partner)).findFirst().orElseThrow();
        client.send(new BuildingPayloads.Action(view.session(), view.revision(), BuildingPayloads.Kind.DIPLOMACY_OFFER,
                partner, Long.toString(row.deals().getFirst().revision()), terms));
    }

    @Test
    void theCouncilDeskOffersADealToAKnownVillageAndItsLeaderAnswers(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            // Alice once visited Farwell, as her contact history records it.
            var farwell = KingdomPeopleVillage.visitedFarwell(host, alice.player().getUUID());

            alice.player().snapTo(0.5, 64, 3.5, 180, 0);
            alice.useBlock(KingdomPeopleVillage.COUNCIL, Direction.SOUTH);
            BuildingPayloads.View view = alice.payloads(BuildingPayloads.View.class).getLast();
            BuildingPayloads.Partner partner = view.diplomacy().partners().getFirst();
            assertEquals("Farwell", partner.name());

            // Farwell's leader prefers terms by personality: 2 cautious, 1 needs first, else balanced.
            int personality = state.people().ensure(farwell.id(), KingdomPersonRegistry.Role.LEADER, 0)
                    .orElseThrow().personality();
            int preferred = personality == 2 ? 2 : personality == 1 ? 1 : 0;
            // Indexed like KingdomDiplomacy.Terms, as the last assertion relies on.
            String[] terms = {"balanced", "needs first", "cautious"};

            // A trade deal (type 0) on other terms: action 0 * 3 + terms; the leader counters with his own.
            offer(host, alice, farwell.id(), (preferred + 1) % 3);
            assertEquals("\"We would rather have " + terms[preferred] + " terms.\"", alice.messages().getLast());
            offer(host, alice, farwell.id(), preferred);
            assertEquals("\"Agreed, on " + terms[preferred] + " terms.\"", alice.messages().getLast());
            var deal = state.diplomacy().between(village.id, farwell.id(), KingdomDiplomacy.Type.TRADE).orElseThrow();
            assertEquals(KingdomDiplomacy.Terms.values()[preferred], deal.terms());
        } finally {
            host.stop();
        }
    }
}
