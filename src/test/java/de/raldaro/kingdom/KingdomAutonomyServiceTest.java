package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

class KingdomAutonomyServiceTest {
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    /**
     * Alice's village network on disk (no code of the mod adds a village to it): Farwell in slot 0, home in 1, both
     * granaries short of wheat.
     */
    private static void network(Path world) throws IOException {
        ListTag villages = new ListTag();
        for (int index = 0; index < 2; index++) {
            CompoundTag village = new CompoundTag();
            village.putString("owner", ALICE.toString());
            village.putInt("index", index);
            village.putString("type", "GRANARY");
            village.putInt("x", index == 0 ? 500 : 0);
            village.putInt("z", index == 0 ? 500 : 0);
            village.putString("need", "GRANARY_HARVEST");
            for (String count : List.of("cyclesCompleted", "revision", "supplied")) village.putInt(count, 0);
            village.putLong("lastSupplyDay", 0L);
            villages.add(village);
        }
        CompoundTag root = new CompoundTag();
        root.putInt("schemaVersion", 2);
        root.put("villages", villages);
        CompoundTag file = new CompoundTag();
        file.put("data", root);
        Path path = world.resolve("data/minecraft/village_quest_village_network.dat");
        Files.createDirectories(path.getParent());
        NbtIo.writeCompressed(file, path);
    }

    @Test
    void aDayOfCaravansOnAnActiveRouteMakesTheLeadersAskForASupplyDeal(@TempDir Path world) throws IOException {
        network(world);
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            var farwell = KingdomPeopleVillage.farwell(host, ALICE);
            KingdomPeopleVillage.confirmCouncil(host, ALICE, farwell.id(), new BlockPos(64, 64, 0));
            PlayerQuestData data = QuestState.get(host.server()).getPlayerData(ALICE);
            data.setTradeRouteInt("village_count", 2);
            data.setTradeRouteString("village.1.canonical_id", village.id.toString());
            data.setTradeRouteString("village.1.dimension", "minecraft:overworld");
            data.setTradeRouteInt("village.1.type", 1);
            // Her caravan route from home to Farwell, as the trade-route jobs store it.
            UUID route = UUID.randomUUID();
            data.setTradeRouteFlag("home_bound", true);
            data.setTradeRouteInt("route_count", 1);
            data.setTradeRouteString("route_0_id", route.toString());
            data.setTradeRouteInt("route_0_x", 500);
            data.setTradeRouteInt("route_0_z", 500);
            LivingKingdomsState state = LivingKingdomsState.get(host.server());
            // Surveyed between the two arrivals (Farwell's is now its council).
            for (var end : List.of(Map.entry("home", village.id), Map.entry("destination", farwell.id()))) {
                BlockPos arrival = state.village(end.getValue()).orElseThrow().arrival();
                String key = "route_0_anchor_" + end.getKey();
                data.setTradeRouteInt(key + "_x", arrival.getX());
                data.setTradeRouteInt(key + "_y", arrival.getY());
                data.setTradeRouteInt(key + "_z", arrival.getZ());
                data.setTradeRouteFlag(key, true);
            }

            // A caravan arrives during the first game day on the road.
            host.tick(100);
            state.relations().delivered(village.id, farwell.id(), ALICE, route, 1);
            host.tick(24_200);
            assertEquals(KingdomDiplomacy.Type.SUPPLY,
                    state.autonomy().between(village.id, farwell.id()).orElseThrow().request());
            // The news reaches her with the next digest, from whichever of her two councils noticed first.
            host.tick(1_200);
            assertTrue(alice.messages().stream().anyMatch(m -> m.matches("(?s).*The leaders of "
                    + "(Testford and Farwell|Farwell and Testford) ask your council for a deal: Supply\\.")),
                    alice.messages().toString());
        } finally {
            host.stop();
        }
    }
}
