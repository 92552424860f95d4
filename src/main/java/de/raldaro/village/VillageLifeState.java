package de.raldaro.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Legacy life of each village, keyed by its dimension and anchor; unknown villages are active. */
public final class VillageLifeState extends SavedData {
    /**
     * A missing schemaVersion reads -1, so a non-empty document without it always loads read-only.
     */
    private static final int SCHEMA = 1;
    private static final int MAX_VILLAGES = 16384;

    public static final SavedDataType<VillageLifeState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_village_life"),
            VillageLifeState::new,
            CompoundTag.CODEC.xmap(VillageLifeState::fromNbt, VillageLifeState::toNbt),
            DataFixTypes.LEVEL);

    /** A village by its dimension id (for example "minecraft:overworld") and anchor x and z. */
    public record VillageKey(String dimension, int anchorX, int anchorZ) {}

    /** The switch in KingdomStaffDialogue has no default, so these three are all there is. */
    public enum Status { ACTIVE, RECOVERING, ABANDONED }

    /**
     * The abandonment cycle is never negative. Retained is the loaded row, written back under its
     * known keys.
     */
    private record Life(Status status, int abandonmentCycle, CompoundTag retained) {}

    private final Map<VillageKey, Life> villages = new HashMap<>();
    private CompoundTag retainedRoot = new CompoundTag();
    private boolean readOnly;

    /**
     * Always the overworld's storage, whatever dimension the key names.
     */
    public static VillageLifeState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Status status(VillageKey key) {
        // A null or unknown key reads ACTIVE. In read-only state the map is empty, so every
        // village reads ACTIVE.
        Life life = key == null ? null : villages.get(key);
        return life == null ? Status.ACTIVE : life.status();
    }

    /** How many times the village has been abandoned; 0 for a village never abandoned. */
    public int abandonmentCycle(VillageKey key) {
        Life life = key == null ? null : villages.get(key);
        return life == null ? 0 : life.abandonmentCycle();
    }

    static VillageLifeState fromNbt(CompoundTag root) {
        VillageLifeState state = new VillageLifeState();
        // A null or empty root gives a writable empty state.
        if (root == null || root.isEmpty()) return state;
        state.retainedRoot = root.copy();
        ListTag entries = root.getListOrEmpty("villages");
        // An unknown schema or any unreadable row keeps the whole document read-only; toNbt then
        // writes back exactly what was loaded.
        if (root.getIntOr("schemaVersion", -1) != SCHEMA || entries.size() > MAX_VILLAGES) {
            state.readOnly = true;
            return state;
        }
        try {
            for (Tag element : entries) {
                if (!(element instanceof CompoundTag entry)) throw new IllegalArgumentException();
                // The anchor is saved under "x" and "z", not under the record's field names.
                VillageKey key = new VillageKey(entry.getString("dimension").orElseThrow(),
                        entry.getInt("x").orElseThrow(), entry.getInt("z").orElseThrow());
                // An unknown or missing status throws here and makes the whole document read-only.
                Status status = Status.valueOf(entry.getStringOr("status", ""));
                // A missing cycle reads -1, which the check below rejects.
                int cycle = entry.getIntOr("abandonmentCycle", -1);
                // A blank dimension, a negative cycle or a repeated key rejects every row.
                if (key.dimension().isBlank() || cycle < 0 || state.villages.containsKey(key))
                    throw new IllegalArgumentException();
                state.villages.put(key, new Life(status, cycle, entry.copy()));
            }
        } catch (RuntimeException unreadable) {
            // All or nothing: no partial set of villages is kept.
            state.villages.clear();
            state.readOnly = true;
        }
        return state;
    }

    static CompoundTag toNbt(VillageLifeState state) {
        if (state.readOnly) return state.retainedRoot.copy();
        CompoundTag root = state.retainedRoot.copy();
        root.putInt("schemaVersion", SCHEMA);
        List<Map.Entry<VillageKey, Life>> sorted = new ArrayList<>(state.villages.entrySet());
        // Sorted so that the same state always writes the same document.
        sorted.sort(Comparator.comparing((Map.Entry<VillageKey, Life> e) -> e.getKey().dimension())
                .thenComparingInt(e -> e.getKey().anchorX())
                .thenComparingInt(e -> e.getKey().anchorZ()));
        ListTag entries = new ListTag();
        for (Map.Entry<VillageKey, Life> village : sorted) {
            // Unknown keys of a loaded row survive the save.
            CompoundTag entry = village.getValue().retained().copy();
            entry.putString("dimension", village.getKey().dimension());
            entry.putInt("x", village.getKey().anchorX());
            entry.putInt("z", village.getKey().anchorZ());
            entry.putString("status", village.getValue().status().name());
            entry.putInt("abandonmentCycle", village.getValue().abandonmentCycle());
            entries.add(entry);
        }
        root.put("villages", entries);
        return root;
    }
}
