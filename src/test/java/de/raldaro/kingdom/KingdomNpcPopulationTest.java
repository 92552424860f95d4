package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import host.Client;
import host.Host;
import net.minecraft.world.phys.AABB;

class KingdomNpcPopulationTest {
    static List<KingdomNpcEntity> npcs(Host host) {
        return host.overworld().getEntitiesOfClass(KingdomNpcEntity.class, new AABB(-64, 0, -64, 96, 128, 64),
                KingdomNpcEntity::isAlive);
    }

    static Map<KingdomPersonRegistry.Role, KingdomPersonRegistry.View> present(Host host, KingdomPeopleVillage village) {
        var people = LivingKingdomsState.get(host.server()).people();
        return npcs(host).stream().map(npc -> KingdomNpcService.available(host.overworld(), npc).orElse(null))
                .filter(p -> p != null && p.village().equals(village.id))
                .collect(Collectors.toMap(KingdomPersonRegistry.View::role, p -> p, (a, b) -> a));
    }

    @Test
    void staffAppearNearAPlayerAndGoWhenNobodyWatches(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            alice.player().snapTo(8.5, 64, -6.5, 0, 0);
            KingdomPeopleVillage village = KingdomPeopleVillage.found(host, alice.player().getUUID());

            host.tick(100);

            var staff = present(host, village);
            assertEquals(3, staff.size(), "staff present: " + staff.keySet() + " npcs " + npcs(host).size());
            assertTrue(alice.messages().stream().anyMatch(m -> m.contains("Testford")), alice.messages().toString());

            alice.player().snapTo(2000.5, 64, 2000.5, 0, 0);
            host.tick(300);

            assertTrue(npcs(host).isEmpty(), "bodies left: " + npcs(host).size());
            LivingKingdomsState.get(host.server()).people().staff(village.id, KingdomPersonRegistry.Role.LEADER)
                    .ifPresent(p -> assertEquals(KingdomPersonRegistry.Presence.DORMANT, p.presence()));
        } finally {
            host.stop();
        }
    }
}
