/*
 * Exercises the village staff's speech in a settled test village. Talking to the leader, innkeeper
 * and storekeeper sends each a private bubble and a chat line, and those three meetings clear the
 * council desk's list of missing conversations. The second test covers per-listener cooldowns, the
 * 8-block hearing range, and a two-NPC exchange whose answer follows the question 100 ticks later.
 * Each test starts a host on a temporary world and stops it in a finally block, so the server
 * shuts down even when an assertion fails.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.network.NpcSpeechPayload;
import host.Client;
import host.Host;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

class KingdomStaffTalkTest {
    /** Opens the council desk and returns its recognition page. */
    private static de.raldaro.network.BuildingPayloads.Recognition council(Host host, Client client) {
        host.tick(10);
        // The player stands at (0.5, 64, 3.5) with yaw 180 and uses the council block on its south
        // face. Only the newest View payload is read, so views received earlier do not interfere.
        client.player().snapTo(0.5, 64, 3.5, 180, 0);
        client.useBlock(KingdomPeopleVillage.COUNCIL, net.minecraft.core.Direction.SOUTH);
        return client.payloads(de.raldaro.network.BuildingPayloads.View.class).getLast().recognition();
    }

    @Test
    void staffAnswerPrivatelyAndInnAndStoreTellWhatTheyKnow(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            // Before any talk all three roles are missing, listed in leader, innkeeper,
            // storekeeper order.
            assertEquals(List.of("leader", "innkeeper", "storekeeper"), council(host, alice).missingConversations());
            // Clearing here means the later getLast calls on payloads and the message log see only
            // what these talks sent.
            alice.clearReceived();

            List<String> leader = KingdomPeopleVillage.talk(alice, village.body(host, KingdomPersonRegistry.Role.LEADER));
            assertEquals(1, leader.size(), leader.toString());
            assertTrue(leader.getFirst().contains("Welcome to Testford"), leader.toString());
            // Besides the chat line, the leader's words also arrive as a speech-bubble payload,
            // scoped to this player alone.
            NpcSpeechPayload bubble = alice.payloads(NpcSpeechPayload.class).getLast();
            assertEquals(NpcSpeechPayload.Scope.PRIVATE, bubble.scope());
            assertTrue(bubble.line().getString().startsWith("Welcome to Testford"), bubble.line().getString());

            List<String> inn = KingdomPeopleVillage.talk(alice, village.body(host, KingdomPersonRegistry.Role.INNKEEPER));
            assertTrue(inn.getFirst().contains("The market is quiet right now."), inn.toString());
            // The innkeeper's last chat message is a clickable link, not plain text; clicking it
            // runs the routes command.
            var details = alice.messageLog().getLast().component();
            assertEquals("[Open the trade routes]", details.getString());
            assertEquals(new ClickEvent.RunCommand("/vq routes"), details.getStyle().getClickEvent());

            List<String> store = KingdomPeopleVillage.talk(alice, village.body(host, KingdomPersonRegistry.Role.STOREKEEPER));
            assertTrue(store.getFirst().contains("No route of yours reaches this storehouse yet."), store.toString());

            // The three meetings count for the village's recognition, as the council desk shows.
            assertEquals(List.of(), council(host, alice).missingConversations());
        } finally {
            host.stop();
        }
    }

    @Test
    void speechKeepsItsCooldownsAndItsRange(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            Client bob = host.join("Bob");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            KingdomNpcEntity leader = village.body(host, KingdomPersonRegistry.Role.LEADER);
            KingdomPeopleVillage.talk(alice, leader);

            // A different line to the same listener within 160 ticks is dropped.
            assertTrue(KingdomPeopleVillage.talk(alice, leader).isEmpty());
            // Once the 160-tick cooldown has passed, the leader speaks again, this time with the
            // returning-visitor greeting.
            host.tick(160);
            List<String> again = KingdomPeopleVillage.talk(alice, leader);
            assertEquals(1, again.size(), again.toString());
            assertTrue(again.getFirst().contains("Good to see you again"), again.toString());

            // Each listener has its own cooldown; a player beyond 8 blocks gets nothing.
            assertEquals(1, KingdomPeopleVillage.talk(bob, leader).size());
            // The 600 ticks let Bob's own cooldown from the talk above run out, so the silence
            // below can only come from distance.
            host.tick(600);
            // Nine blocks east on x puts Bob one block past the 8-block range.
            bob.player().snapTo(leader.getX() + 9, leader.getY(), leader.getZ(), 0, 0);
            // Using the entity directly and counting messages shows that nothing at all arrives.
            // An empty talk result alone would not prove that.
            int before = bob.messages().size();
            bob.useEntity(leader);
            assertEquals(before, bob.messages().size());

            // Small talk between two of the staff: a player nearby hears the question, and the answer 100 ticks later.
            KingdomNpcEntity innkeeper = village.body(host, KingdomPersonRegistry.Role.INNKEEPER);
            // The innkeeper stands 2 blocks from the leader and Alice 3, both well within hearing
            // range.
            innkeeper.snapTo(leader.getX() + 2, leader.getY(), leader.getZ(), 0, 0);
            alice.player().snapTo(leader.getX(), leader.getY(), leader.getZ() + 3, 0, 0);
            // Only the exchange's bubbles remain in the payload list, so the expected list holds
            // exactly the question and then the answer.
            alice.clearReceived();
            NpcSpeechService.exchange(host.overworld(), leader, innkeeper, Component.literal("Busy day?"), Component.literal("Always."));
            host.tick(100);
            assertEquals(List.of("Busy day?", "Always."),
                    alice.payloads(NpcSpeechPayload.class).stream().map(bubble -> bubble.line().getString()).toList());
        } finally {
            host.stop();
        }
    }
}
