package de.raldaro.reputation;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The villages under the reputation rules: those some player holds as a contact. Chunks are
 * indexed to the protected village found in them, so a harm can be placed without asking for the
 * village around every position again.
 */
public final class ProtectedVillageIndex {
    /**
     * Villages by dimension and centre; entries are only added between rebuilds.
     */
    private static final Set<VillageLifeState.VillageKey> PROTECTED = new HashSet<>();
    /** Per dimension, packed chunk position to the protected village around the chunk's centre. */
    private static final Map<String, Map<Long, VillageLifeState.VillageKey>> CHUNKS = new HashMap<>();

    private ProtectedVillageIndex() {}

    /** Rebuilds the protected villages from every player's contact history. */
    public static void primeHistorical(MinecraftServer server) {
        PROTECTED.clear();
        // Chunk entries from an earlier run are dropped along with the villages.
        CHUNKS.clear();
        for (PlayerQuestData data : QuestState.get(server).getPlayersView().values()) {
            PROTECTED.addAll(contactVillages(data));
        }
    }

    /** The villages of the player's contact slots, each once, in slot order. */
    static List<VillageLifeState.VillageKey> contactVillages(PlayerQuestData data) {
        List<VillageLifeState.VillageKey> keys = new ArrayList<>();
        for (int index = 0; index < VillageBondService.historicalVillageCount(data); index++) {
            String dimension = data.getTradeRouteString(VillageBondService.villageKey(index, "dimension"));
            VillageLifeState.VillageKey key = new VillageLifeState.VillageKey(
                    dimension.isBlank() ? "minecraft:overworld" : dimension,
                    data.getTradeRouteInt(VillageBondService.villageKey(index, "x")),
                    data.getTradeRouteInt(VillageBondService.villageKey(index, "z")));
            // The list check drops a village seen in an earlier slot and keeps the first slot's
            // order.
            if (!keys.contains(key)) keys.add(key);
        }
        return keys;
    }

    /** A village that became a contact after the start. */
    public static void protect(VillageLifeState.VillageKey village) {
        // Null is ignored. Chunks in no protected village are never cached, so the new village is
        // found at the next lookup.
        if (village != null) PROTECTED.add(village);
    }

    /** A chunk that loads again is looked up afresh, as its village may have changed meanwhile. */
    public static void onChunkLoad(ServerLevel world, LevelChunk chunk) {
        Map<Long, VillageLifeState.VillageKey> chunks = CHUNKS.get(VillageBondService.dimensionKey(world));
        // Only a cached entry is dropped. A dimension never looked up gets no map here.
        if (chunks != null) chunks.remove(ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z()));
    }

    /**
     * The protected village around the position, or null. A chunk found in a protected village is
     * kept for the chunk's other positions; one found in none is asked again next time.
     */
    public static VillageLifeState.VillageKey village(ServerLevel world, BlockPos pos) {
        String dimension = VillageBondService.dimensionKey(world);
        Map<Long, VillageLifeState.VillageKey> chunks = CHUNKS.computeIfAbsent(dimension, ignored -> new HashMap<>());
        // The shift floors, so negative coordinates land in the right chunk. For example, x -1
        // gives chunk -1, and x 17 gives chunk 1.
        long chunk = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        VillageLifeState.VillageKey known = chunks.get(chunk);
        if (known != null) return known;
        ShadowsTradeRoadEncounterService.VillageMarker marker = ShadowsTradeRoadEncounterService.currentVillage(world, pos);
        // Misses are not cached, so a village that is protected later is still found.
        if (marker == null) return null;
        VillageLifeState.VillageKey key = new VillageLifeState.VillageKey(dimension, marker.centerX(), marker.centerZ());
        if (!PROTECTED.contains(key)) return null;
        // Only hits are cached, keyed by the chunk, for the chunk's other positions.
        chunks.put(chunk, key);
        return key;
    }
}
