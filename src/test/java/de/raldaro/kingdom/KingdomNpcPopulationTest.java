/*
 * Tests the kingdom's staff NPCs on a running host. Each test starts a host in a temporary world,
 * joins Alice and settles the three-building village through KingdomPeopleVillage. It then moves
 * time with ticks, a restart or a day-time change, and checks which staff bodies are present and
 * what presence the person registry records. The tests share no state, and each stops its own host
 * in a finally block, so a failed assertion still shuts the server down.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import host.Client;
import host.Host;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Items;

class KingdomNpcPopulationTest {
    @Test
    void staffAppearNearAPlayerAndGoWhenNobodyWatches(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);

            assertEquals(Set.of(KingdomPersonRegistry.Role.LEADER, KingdomPersonRegistry.Role.INNKEEPER,
                    KingdomPersonRegistry.Role.STOREKEEPER), village.present(host).keySet());
            // The full message list is the failure text, so a failed run shows what Alice actually
            // received.
            assertTrue(alice.messages().stream().anyMatch(m -> m.endsWith("has arrived in Testford.")),
                    alice.messages().toString());

            // Unwatched for 200 ticks, the bodies go and their people wait dormant.
            alice.player().snapTo(2000.5, 64, 2000.5, 0, 0);
            // Three hundred ticks run well past the 200-tick unwatched window, leaving the removal
            // some margin.
            host.tick(300);

            assertTrue(KingdomPeopleVillage.npcs(host).isEmpty());
            assertEquals(KingdomPersonRegistry.Presence.DORMANT, LivingKingdomsState.get(host.server()).people()
                    .staff(village.id, KingdomPersonRegistry.Role.LEADER).orElseThrow().presence());
        } finally {
            host.stop();
        }
    }

    @Test
    void aKilledLeaderStaysDeadAndStaffLostInARestartComeBack(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            KingdomNpcEntity leader = village.body(host, KingdomPersonRegistry.Role.LEADER);

            // Alice is both the direct and the causing entity, so the kill comes from the player,
            // and 1000 damage is meant to be lethal at once.
            leader.hurtServer(host.overworld(), new DamageSource(alice.player(), alice.player()), 1000);
            // The ticks let the death settle; the present set below then shows that the innkeeper
            // and storekeeper stayed while the leader did not.
            host.tick(200);

            var people = LivingKingdomsState.get(host.server()).people();
            assertEquals(KingdomPersonRegistry.Presence.DEAD,
                    people.staff(village.id, KingdomPersonRegistry.Role.LEADER).orElseThrow().presence());
            assertEquals(Set.of(KingdomPersonRegistry.Role.INNKEEPER, KingdomPersonRegistry.Role.STOREKEEPER),
                    village.present(host).keySet());

            // restart returns a new host, and every later call must use it.
            host = host.restart();
            // The restarted level holds no blocks until they are placed again, as the doc of
            // KingdomPeopleVillage.build says.
            KingdomPeopleVillage.build(host.overworld());
            // The restart drops the old client, so Alice joins again and the variable is replaced.
            alice = host.join("Alice");
            alice.player().snapTo(8.5, 64, -6.5, 0, 0);
            // Even after 800 ticks the leader is missing from the present set, so death outlasts
            // the restart while the other two staff are brought back.
            host.tick(800);
            assertEquals(Set.of(KingdomPersonRegistry.Role.INNKEEPER, KingdomPersonRegistry.Role.STOREKEEPER),
                    village.present(host).keySet());
        } finally {
            host.stop();
        }
    }

    @Test
    void atNightTheStorekeeperCarriesATorchAndTheInnkeeperSleepsInTheInnBed(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            // 14000 falls in the night part of the 24000-tick day.
            host.overworld().setDayTime(14000);
            host.tick(400);

            KingdomNpcEntity store = village.body(host, KingdomPersonRegistry.Role.STOREKEEPER);
            KingdomNpcEntity inn = village.body(host, KingdomPersonRegistry.Role.INNKEEPER);
            assertTrue(store.getMainHandItem().is(Items.TORCH));
            assertTrue(inn.isSleeping());

            // 24000 + 1000 is early morning of the next day; the store and inn references still
            // point to the bodies fetched at night.
            host.overworld().setDayTime(24000 + 1000);
            host.tick(100);
            assertTrue(store.getMainHandItem().isEmpty());
            assertFalse(inn.isSleeping());
        } finally {
            host.stop();
        }
    }
}
