/*
 * Tests the road warnings raised for a player's caravan route and her replies to them. The route
 * helper registers two generated villages and writes one route from her home to Farwell into her
 * trade-route data by hand, with an event point on the road. Each incident is raised by writing a
 * fresh id into the route's event entry and ticking. The first test checks the warning text and
 * its two clickable commands, that an incident is told only once, that the third refusal brings
 * distrust, and that help is still taken afterwards. The second checks the replies when no warning
 * is open.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.village.VillageLifeState;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;

class KingdomAttackServiceTest {
    /** Alice's caravan route from her home village to Farwell, as the trade-route jobs store it. */
    private static PlayerQuestData route(Host host, Client client) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        // Both registrations must succeed; orElseThrow stops the test at set-up if either comes
        // back empty.
        state.registerGenerated(new VillageLifeState.VillageKey("minecraft:overworld", 0, 0), new BlockPos(0, 64, 0),
                "Homestead").orElseThrow();
        state.registerGenerated(new VillageLifeState.VillageKey("minecraft:overworld", 500, 500),
                new BlockPos(500, 64, 500), "Farwell").orElseThrow();
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(client.player().getUUID());
        // Home is bound at 0, 0, where Homestead was registered.
        data.setTradeRouteFlag("home_bound", true);
        data.setTradeRouteInt("home_x", 0);
        data.setTradeRouteInt("home_z", 0);
        // A count of 1 means only the entries with index 0 make up the route.
        data.setTradeRouteInt("route_count", 1);
        data.setTradeRouteString("route_0_id", UUID.randomUUID().toString());
        // The destination 500, 500 is Farwell's position; the event point 250, 260 is the place
        // the warning names.
        data.setTradeRouteInt("route_0_x", 500);
        data.setTradeRouteInt("route_0_z", 500);
        data.setTradeRouteInt("route_0_event_x", 250);
        data.setTradeRouteInt("route_0_event_z", 260);
        return data;
    }

    /** A new incident on the road; returns it once the warning has come. */
    private static UUID attack(Host host, Client client, PlayerQuestData data) {
        UUID incident = UUID.randomUUID();
        // A fresh id in the event entry marks a new incident, and twenty ticks give the server
        // time to post the warning.
        data.setTradeRouteString("route_0_event", incident.toString());
        host.tick(20);
        return incident;
    }

    @Test
    void aWarningOffersHelpAndRefusalAndThreeRefusalsBreedDistrust(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            PlayerQuestData data = route(host, alice);
            // Clearing first means the log holds only what the incidents produce.
            alice.clearReceived();

            UUID first = attack(host, alice, data);
            List<Client.Message> log = alice.messageLog();
            // The warning text is the second to last message; the line with the links comes last.
            assertTrue(log.get(log.size() - 2).text().startsWith("A caravan bound for Farwell is threatened near 250, 260"),
                    alice.messages().toString());
            var links = log.getLast().component();
            // Two spaces separate the links; help runs on the component itself, refuse on its last
            // sibling.
            assertEquals("[Help]  [Refuse]", links.getString());
            assertEquals(new ClickEvent.RunCommand("/vq aid help " + first), links.getStyle().getClickEvent());
            assertEquals(new ClickEvent.RunCommand("/vq aid refuse " + first),
                    links.getSiblings().getLast().getStyle().getClickEvent());

            // The same incident is not told twice.
            host.tick(40);
            // Forty more ticks add nothing, so the message count stays where it was right after
            // the warning.
            assertEquals(log.size(), alice.messages().size());

            alice.chat("/vq aid refuse " + first);
            assertEquals("You refused to help Farwell.", alice.messages().getLast());
            // Each refusal answers a new incident; the third in a row is expected to bring
            // distrust.
            alice.chat("/vq aid refuse " + attack(host, alice, data));
            alice.chat("/vq aid refuse " + attack(host, alice, data));
            assertEquals("Farwell no longer trusts you after your refusals.", alice.messages().getLast());

            UUID helped = attack(host, alice, data);
            // Help is still accepted from someone Farwell no longer trusts.
            alice.chat("/vq aid help " + helped);
            assertEquals("You promised help. Reach the caravan in time.", alice.messages().getLast());
        } finally {
            host.stop();
        }
    }

    @Test
    void choicesWithoutAnOpenWarningGetTheNeutralReply(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            PlayerQuestData data = route(host, alice);
            UUID incident = attack(host, alice, data);

            // An id that was never raised gets the closed reply.
            alice.chat("/vq aid help " + UUID.randomUUID());
            assertEquals("That call for help is no longer open.", alice.messages().getLast());
            // Once the road is quiet again the warning can no longer be answered.
            data.setTradeRouteString("route_0_event", "");
            alice.chat("/vq aid refuse " + incident);
            assertEquals("That call for help is no longer open.", alice.messages().getLast());
            // Nobody distrusts Alice, so there is no one to apologize to.
            alice.chat("/vq aid apologize");
            assertEquals("There is no leader here to apologize to.", alice.messages().getLast());
        } finally {
            host.stop();
        }
    }
}
