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

class KingdomStaffTalkTest {
    /** Founds the village with Alice inside and lets the staff arrive. */
    static KingdomPeopleVillage settled(Host host, Client founder) {
        founder.player().snapTo(8.5, 64, -6.5, 0, 0);
        KingdomPeopleVillage village = KingdomPeopleVillage.found(host, founder.player().getUUID());
        host.tick(100);
        return village;
    }

    static KingdomNpcEntity body(Host host, KingdomPeopleVillage village, KingdomPersonRegistry.Role role) {
        return KingdomNpcPopulationTest.npcs(host).stream()
                .filter(npc -> KingdomNpcService.available(host.overworld(), npc)
                        .filter(p -> p.village().equals(village.id) && p.role() == role).isPresent())
                .findFirst().orElseThrow(() -> new AssertionError(role + " is not present"));
    }

    /** Walks the player to two blocks beside the NPC and right-clicks it; returns the new messages. */
    static List<String> talk(Client client, KingdomNpcEntity npc) {
        client.player().snapTo(npc.getX() + (npc.getX() < 40 ? 2 : -2), npc.getY(), npc.getZ(), 0, 0);
        int before = client.messages().size();
        client.useEntity(npc);
        return client.messages().subList(before, client.messages().size());
    }

    @Test
    void staffAnswerPrivatelyAndInnAndStoreTellWhatTheyKnow(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = settled(host, alice);
            alice.clearReceived();

            List<String> leader = talk(alice, body(host, village, KingdomPersonRegistry.Role.LEADER));
            assertEquals(1, leader.size(), leader.toString());
            assertTrue(leader.getFirst().contains("Welcome to Testford"), leader.toString());
            NpcSpeechPayload bubble = alice.payloads(NpcSpeechPayload.class).getLast();
            assertEquals(NpcSpeechPayload.Scope.PRIVATE, bubble.scope());
            assertTrue(bubble.line().getString().startsWith("Welcome to Testford"), bubble.line().getString());

            List<String> inn = talk(alice, body(host, village, KingdomPersonRegistry.Role.INNKEEPER));
            assertTrue(inn.getFirst().contains("The market is quiet right now."), inn.toString());
            var details = alice.messageLog().getLast().component();
            assertEquals("[Open the trade routes]", details.getString());
            assertEquals(new ClickEvent.RunCommand("/vq routes"), details.getStyle().getClickEvent());

            List<String> store = talk(alice, body(host, village, KingdomPersonRegistry.Role.STOREKEEPER));
            assertTrue(store.getFirst().contains("No route of yours reaches this storehouse yet."), store.toString());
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
            KingdomPeopleVillage village = settled(host, alice);
            KingdomNpcEntity leader = body(host, village, KingdomPersonRegistry.Role.LEADER);
            talk(alice, leader);

            // A different line to the same listener within 160 ticks is dropped.
            assertTrue(talk(alice, leader).isEmpty());
            host.tick(160);
            List<String> again = talk(alice, leader);
            assertEquals(1, again.size(), again.toString());
            assertTrue(again.getFirst().contains("Good to see you again"), again.toString());

            // Each listener has its own cooldown; a player beyond 8 blocks gets nothing.
            assertEquals(1, talk(bob, leader).size());
            host.tick(600);
            bob.player().snapTo(leader.getX() + 9, leader.getY(), leader.getZ(), 0, 0);
            int before = bob.messages().size();
            bob.useEntity(leader);
            assertEquals(before, bob.messages().size());
        } finally {
            host.stop();
        }
    }
}
