package de.raldaro.kingdom;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.random.RandomGenerator;

import de.raldaro.entity.KingdomNpcEntity;
import host.Client;
import host.Host;
import net.minecraft.world.phys.AABB;

/**
 * Set-up for the friends' quests: the founded village of {@link KingdomPeopleVillage} whose inn hosts a chosen
 * tavern guest (0 Lutte, 1 Simon, 2 Marius), drawn with fixed dice, and the guest's body once it stands in the inn.
 */
public final class TavernGuestVisit {
    public final UUID village;
    public final KingdomNpcEntity guest;

    private TavernGuestVisit(UUID village, KingdomNpcEntity guest) {
        this.village = village;
        this.guest = guest;
    }

    /** The founder stands inside the inn; the guest is drawn at once and its body looked for over some ticks. */
    public static TavernGuestVisit open(Host host, Client founder, int guest) {
        // A clock of 0 ticks nothing beforehand, because max(0, 0 - time) is 0, so the guest is
        // drawn at the current clock.
        return open(host, founder, guest, 0);
    }

    /** As above, the guest drawn once the day clock has reached {@code clock} (a visit lasts 7200 ticks). */
    public static TavernGuestVisit open(Host host, Client founder, int guest, long clock) {
        // Puts the founder half a block into the inn's x and two and a half blocks into its z
        // before founding, so the village is founded from inside the inn.
        founder.player().snapTo(KingdomPeopleVillage.INN.getX() + 0.5, 64, KingdomPeopleVillage.INN.getZ() + 2.5, 0, 0);
        KingdomPeopleVillage village = KingdomPeopleVillage.found(host, founder.player().getUUID());
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        // One roll in ten succeeds (0), then the guest's number.
        ArrayDeque<Integer> dice = new ArrayDeque<>(List.of(0, guest));
        // nextLong always gives 0. nextInt gives the queued 0 and then the guest number, and 0
        // once the queue is empty. The bound is ignored, so the guest number must lie within
        // whatever bound the draw passes.
        RandomGenerator fixed = new RandomGenerator() {
            @Override
            public long nextLong() {
                return 0L;
            }

            @Override
            public int nextInt(int bound) {
                return dice.isEmpty() ? 0 : dice.poll();
            }
        };
        // Ticks up to the requested clock. For example, clock 7200 at time 100 runs 7100 ticks,
        // and at time 8000 it runs none.
        host.tick((int) Math.max(0, clock - host.overworld().getOverworldClockTime()));
        // The draw uses the clock as it now stands. A refused draw ends the set-up at once instead
        // of waiting for a guest that cannot come.
        if (!state.tavernGuests().draw(village.id, host.overworld().getOverworldClockTime(), true, fixed)) {
            throw new IllegalStateException("no guest drawn");
        }
        // Waits up to 400 ticks for the body. It returns the first living NPC whose available
        // person carries the requested guest number.
        for (int i = 0; i < 400; i++) {
            host.tick();
            for (KingdomNpcEntity npc : npcs(host)) {
                var person = KingdomNpcService.available(host.overworld(), npc);
                if (person.isPresent() && person.get().guest() == guest) return new TavernGuestVisit(village.id, npc);
            }
        }
        throw new IllegalStateException("the guest never came: " + npcs(host).size() + " npcs");
    }

    private static List<KingdomNpcEntity> npcs(Host host) {
        // Searches only x -64 to 96, y 0 to 128 and z -64 to 64, and only living NPCs count.
        return host.overworld().getEntitiesOfClass(KingdomNpcEntity.class, new AABB(-64, 0, -64, 96, 128, 64),
                KingdomNpcEntity::isAlive);
    }
}
