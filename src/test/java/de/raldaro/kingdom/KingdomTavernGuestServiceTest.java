/*
 * Forces a tavern guest visit in a settled village, then checks the guest's talk and what his
 * death does. Fixed dice make the day's draw succeed at once and pick guest 3. The test then polls
 * ticks until an NPC offering that guest appears, talks to him, and kills him. The visit must end
 * with no active guest, and the guest's person must stay on the books as dormant.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.network.FriendsQuestPayloads;
import host.Client;
import host.Host;
import net.minecraft.world.damagesource.DamageSource;

class KingdomTavernGuestServiceTest {
    @Test
    void ravelTellsHisLoreAndHisDeathEndsTheVisit(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            // The inn's warm-up takes two game days, so the day's draw is made at once with fixed dice: the one
            // roll in ten that succeeds, then guest 3 (Ravel).
            RandomGenerator dice = new RandomGenerator() {
                private int roll;

                @Override
                public long nextLong() {
                    return 0L;
                }

                @Override
                public int nextInt(int bound) {
                    // The first nextInt call returns 0 (the succeeding roll), and every later call
                    // returns 3, which selects the guest.
                    return roll++ == 0 ? 0 : 3;
                }
            };
            assertTrue(state.tavernGuests().draw(village.id, host.overworld().getOverworldClockTime(), true, dice));
            KingdomNpcEntity ravel = null;
            // Polls for up to 400 ticks, matching any NPC whose available profile belongs to guest
            // 3.
            for (int i = 0; i < 400 && ravel == null; i++) {
                host.tick();
                ravel = KingdomPeopleVillage.npcs(host).stream().filter(npc -> KingdomNpcService
                        .available(host.overworld(), npc).filter(p -> p.guest() == 3).isPresent())
                        .findFirst().orElse(null);
            }
            assertTrue(ravel != null, "Ravel never came");

            List<String> said = KingdomPeopleVillage.talk(alice, ravel);
            // The spoken line includes the village name and a counted number of grown villagers, 0
            // here.
            assertEquals(List.of("Ravel: I am Ravel, a wandering player of songs. Testford has a fine inn. I counted 0 grown villagers here."), said);
            FriendsQuestPayloads.View lore = alice.payloads(FriendsQuestPayloads.View.class).getLast();
            assertTrue(lore.dialogue().getString().endsWith("Shall I play you something?"), lore.dialogue().getString());

            // 1000 damage from the player is enough to kill him outright.
            ravel.hurtServer(host.overworld(), new DamageSource(alice.player(), alice.player()), 1000);
            // -1 means the village has no active guest any more.
            assertEquals(-1, state.tavernGuests().active(village.id));
            // A guest does not die for good: the person waits dormant for a later visit.
            assertEquals(KingdomPersonRegistry.Presence.DORMANT,
                    state.people().staffGuest(village.id, 3).orElseThrow().presence());
        } finally {
            host.stop();
        }
    }
}
