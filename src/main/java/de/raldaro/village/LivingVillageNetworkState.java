package de.raldaro.village;

import de.raldaro.shrine.VillageBondType;
import de.raldaro.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The villages of each player's network, keyed by owner and the owner's village slot index. Each
 * village works through need cycles: matching freight advances the cycle, and the days since the
 * last supply decide its condition.
 */
public final class LivingVillageNetworkState extends SavedData {
    /**
     * Written into every save; fromNbt compares the loaded schemaVersion against it.
     */
    private static final int SCHEMA = 2;
    /**
     * Cap shared by add and fromNbt: a saved list longer than this loads read-only instead of
     * being cut short.
     */
    private static final int MAX_VILLAGES = 16384;
    /**
     * Slot indexes run from 0 to 1023 inclusive; add and fromNbt both enforce this range.
     */
    private static final int MAX_INDEX = 1023;
    /** Matching deliveries that complete one need cycle. */
    private static final int DELIVERIES_PER_CYCLE = 4;
    /** Whole days without supply after which a village is strained, and in crisis. */
    private static final long STRAINED_AFTER = 3L, CRISIS_AFTER = 6L;

    /**
     * The decode side is fromNbt, which turns a malformed document into a read-only state instead
     * of a failed load.
     */
    public static final SavedDataType<LivingVillageNetworkState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_village_network"),
            LivingVillageNetworkState::new,
            CompoundTag.CODEC.xmap(LivingVillageNetworkState::fromNbt, LivingVillageNetworkState::toNbt),
            DataFixTypes.LEVEL);

    /**
     * One village as read now. The revision grows with every recorded delivery, so it also grows
     * whenever cycles complete; the need alternates per completed cycle. The cycle count is an int,
     * since KingdomCrisis takes it as its day cycle.
     */
    public record VillageSnapshot(int index, int revision, VillageBondType type, VillageNeed need,
            int x, int z, int cyclesCompleted, VillageCondition condition) {}

    /**
     * Record equality makes one owner and index a single key, so an owner holds at most one
     * village per slot.
     */
    private record Slot(UUID owner, int index) {}

    /**
     * Type, x and z are fixed at creation; sharedFreight refuses freight whose x, z or type differ
     * from them.
     */
    private static final class Village {
        final VillageBondType type;
        final int x;
        final int z;
        VillageNeed need;
        int cyclesCompleted;
        int revision;
        int supplied;
        long lastSupplyDay;
        // Highest freight sequence taken from each provider, so a delivery never counts twice.
        final Map<UUID, Integer> sequences = new HashMap<>();
        /**
         * A copy of the loaded row, so that its unknown keys are written back. It stays empty for
         * villages made by add.
         */
        CompoundTag retained = new CompoundTag();

        Village(VillageBondType type, int x, int z) {
            this.type = type;
            this.x = x;
            this.z = z;
        }
    }

    /**
     * Keyed by owner and slot index.
     */
    private final Map<Slot, Village> villages = new HashMap<>();
    /**
     * A copy of the loaded root, kept so that unknown top-level keys survive a save.
     */
    private CompoundTag retainedRoot = new CompoundTag();
    private int schemaVersion = SCHEMA;
    /**
     * Set only by fromNbt. Every mutator returns early while it is set.
     */
    private boolean readOnly;

    /**
     * Always the overworld's storage, so one network serves the whole server.
     */
    public static LivingVillageNetworkState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The schema of the loaded document; anything but 2 leaves it read-only. */
    public int schemaVersion() {
        return schemaVersion;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public Optional<VillageSnapshot> marketSnapshot(UUID owner, int index) {
        // A null owner or unknown slot gives empty. The condition is computed against today and is
        // never stored.
        Village village = readOnly || owner == null ? null : villages.get(new Slot(owner, index));
        if (village == null) return Optional.empty();
        return Optional.of(new VillageSnapshot(index, village.revision, village.type, village.need,
                village.x, village.z, village.cyclesCompleted, condition(village, TimeUtil.currentDay())));
    }

    /**
     * Records freight for the owner's village at x and z of the given type. Only an item that
     * meets the current need and a sequence above the provider's last one count; every
     * {@value #DELIVERIES_PER_CYCLE} such deliveries complete a cycle and switch the need. False
     * when nothing was recorded.
     */
    public boolean sharedFreight(UUID owner, int index, int x, int z, VillageBondType type,
            UUID provider, int sequence, Item item, long day) {
        // A revision at Integer.MAX_VALUE refuses further freight. Otherwise the increment below
        // would wrap negative, and fromNbt rejects a negative revision.
        Village village = readOnly || owner == null ? null : villages.get(new Slot(owner, index));
        if (village == null || provider == null || sequence <= 0 || village.x != x || village.z != z
                || village.type != type || !village.need.matches(item)
                || sequence <= village.sequences.getOrDefault(provider, 0)
                || village.revision == Integer.MAX_VALUE) return false;
        // Sequences need not be contiguous: a provider jumping from 2 to 10 is accepted, and 3
        // through 10 are then refused.
        village.sequences.put(provider, sequence);
        // The max stops a delivery stamped with an earlier day from moving the last supply back.
        village.lastSupplyDay = Math.max(village.lastSupplyDay, day);
        // Example: supplied 3 becomes 4, resets to 0, one more cycle completes and the need
        // switches. Supplied therefore stays in 0 to 3, the range fromNbt requires.
        if (++village.supplied >= DELIVERIES_PER_CYCLE) {
            village.supplied = 0;
            village.cyclesCompleted++;
            village.need = VillageNeed.next(village.type, village.need);
        }
        // Counts every recorded delivery, not only completed cycles.
        village.revision++;
        setDirty();
        return true;
    }

    /**
     * Adds the owner's village in the slot, of the given type at x and z, with the type's first
     * need and supplied as of the given day. Nothing when read-only, out of range or present.
     */
    public void add(UUID owner, int index, VillageBondType type, int x, int z, long day) {
        Slot slot = new Slot(owner, index);
        if (readOnly || owner == null || type == null || index < 0 || index > MAX_INDEX
                || villages.size() >= MAX_VILLAGES || villages.containsKey(slot)) return;
        Village village = new Village(type, x, z);
        // A null current need yields the type's first need.
        village.need = VillageNeed.next(type, null);
        // A new village reads STABLE from its creation day.
        village.lastSupplyDay = day;
        villages.put(slot, village);
        setDirty();
    }

    public boolean hasOwner(UUID owner) {
        // Also answers in read-only state, where the map is empty. A null owner gives false, since
        // no slot holds a null owner.
        return villages.keySet().stream().anyMatch(slot -> slot.owner().equals(owner));
    }

    /** Drops every village the owner holds, as a personal restart needs. */
    public void removeOwner(UUID owner) {
        if (readOnly || owner == null) return;
        // Marks the state dirty only when a village was removed.
        if (villages.keySet().removeIf(slot -> slot.owner().equals(owner))) setDirty();
    }

    private static VillageCondition condition(Village village, long day) {
        // Example: last supply on day 10. Day 13 gives idle 3 (STRAINED), day 16 gives CRISIS, and
        // a day before 10 gives negative idle (STABLE).
        long idle = day - village.lastSupplyDay;
        if (idle >= CRISIS_AFTER) return VillageCondition.CRISIS;
        return idle >= STRAINED_AFTER ? VillageCondition.STRAINED : VillageCondition.STABLE;
    }

    static LivingVillageNetworkState fromNbt(CompoundTag root) {
        LivingVillageNetworkState state = new LivingVillageNetworkState();
        // A null or empty root gives a writable empty state with the current schema.
        if (root == null || root.isEmpty()) return state;
        // Copied before any check, so a read-only state saves the loaded document unchanged.
        state.retainedRoot = root.copy();
        // A missing schemaVersion reads 0, which never matches SCHEMA.
        state.schemaVersion = root.getIntOr("schemaVersion", 0);
        ListTag entries = root.getListOrEmpty("villages");
        // Another schema or any unreadable row keeps the whole document read-only; toNbt then
        // writes back exactly what was loaded.
        if (state.schemaVersion != SCHEMA || entries.size() > MAX_VILLAGES) {
            state.readOnly = true;
            return state;
        }
        try {
            for (Tag element : entries) {
                // Missing keys throw through orElseThrow, and valueOf of "" throws. The catch
                // below handles both.
                if (!(element instanceof CompoundTag entry)) throw new IllegalArgumentException();
                Slot slot = new Slot(UUID.fromString(entry.getString("owner").orElseThrow()),
                        entry.getInt("index").orElseThrow());
                Village village = new Village(VillageBondType.valueOf(entry.getStringOr("type", "")),
                        entry.getInt("x").orElseThrow(), entry.getInt("z").orElseThrow());
                village.need = VillageNeed.valueOf(entry.getStringOr("need", ""));
                village.cyclesCompleted = entry.getInt("cyclesCompleted").orElseThrow();
                village.revision = entry.getInt("revision").orElseThrow();
                village.supplied = entry.getInt("supplied").orElseThrow();
                village.lastSupplyDay = entry.getLong("lastSupplyDay").orElseThrow();
                for (Tag sequence : entry.getListOrEmpty("sequences")) {
                    if (!(sequence instanceof CompoundTag row)) throw new IllegalArgumentException();
                    int value = row.getInt("sequence").orElseThrow();
                    // A non-positive sequence or a provider listed twice rejects the row.
                    if (value <= 0 || village.sequences.put(UUID.fromString(
                            row.getString("provider").orElseThrow()), value) != null)
                        throw new IllegalArgumentException();
                }
                village.retained = entry.copy();
                // The need must belong to the village's type, and supplied must lie in 0 to 3, as
                // sharedFreight keeps it.
                if (slot.index() < 0 || slot.index() > MAX_INDEX || village.need.villageType() != village.type
                        || village.cyclesCompleted < 0 || village.revision < 0 || village.supplied < 0
                        || village.supplied >= DELIVERIES_PER_CYCLE || state.villages.containsKey(slot))
                    throw new IllegalArgumentException();
                state.villages.put(slot, village);
            }
        } catch (RuntimeException unreadable) {
            // All or nothing: the rows read before the bad one are dropped too.
            state.villages.clear();
            state.readOnly = true;
        }
        return state;
    }

    static CompoundTag toNbt(LivingVillageNetworkState state) {
        if (state.readOnly) return state.retainedRoot.copy();
        // Starts from the loaded root so that its unknown keys survive. The villages list is
        // replaced as a whole.
        CompoundTag root = state.retainedRoot.copy();
        root.putInt("schemaVersion", SCHEMA);
        List<Map.Entry<Slot, Village>> sorted = new ArrayList<>(state.villages.entrySet());
        // Sorted by owner and index so that the same state always writes the same document.
        sorted.sort(Comparator.comparing((Map.Entry<Slot, Village> e) -> e.getKey().owner())
                .thenComparingInt(e -> e.getKey().index()));
        ListTag entries = new ListTag();
        for (Map.Entry<Slot, Village> row : sorted) {
            Village village = row.getValue();
            // Unknown keys of a loaded row survive the save.
            CompoundTag entry = village.retained.copy();
            entry.putString("owner", row.getKey().owner().toString());
            entry.putInt("index", row.getKey().index());
            entry.putString("type", village.type.name());
            entry.putInt("x", village.x);
            entry.putInt("z", village.z);
            entry.putString("need", village.need.name());
            entry.putInt("cyclesCompleted", village.cyclesCompleted);
            entry.putInt("revision", village.revision);
            entry.putInt("supplied", village.supplied);
            entry.putLong("lastSupplyDay", village.lastSupplyDay);
            ListTag sequences = new ListTag();
            // Providers are sorted by UUID so that the output stays stable.
            village.sequences.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(sequence -> {
                CompoundTag tag = new CompoundTag();
                tag.putString("provider", sequence.getKey().toString());
                tag.putInt("sequence", sequence.getValue());
                sequences.add(tag);
            });
            entry.put("sequences", sequences);
            entries.add(entry);
        }
        root.put("villages", entries);
        return root;
    }
}
