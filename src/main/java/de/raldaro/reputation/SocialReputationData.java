package de.raldaro.reputation;

import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A player's social standing: trust with the guild, trust per village and warnings that single
 * traders have given. Kept as one NBT root; data of an unknown schema is kept as loaded, reads as
 * neutral and is never written over.
 */
public final class SocialReputationData {
    /**
     * An object that was never loaded writes a fresh schema-1 root.
     */
    private CompoundTag root = fresh();
    /**
     * The exact loaded tag. It is only read while the object is read-only.
     */
    private Tag retained;
    private boolean writable = true;

    private static CompoundTag fresh() {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 1);
        root.putInt("guild", 0);
        root.put("local", new CompoundTag());
        root.put("warnings", new CompoundTag());
        return root;
    }

    public boolean writable() {
        return writable;
    }

    /** Trust with the guild as a whole, within SocialReputationRules' range. */
    public int guildTrust() {
        // Clamps again on read, so a stored value outside -100..100 still reads within range.
        return writable ? SocialReputationRules.clamp(root.getIntOr("guild", 0)) : 0;
    }

    /** Trust with one village, 0 for a village the player has no standing with. */
    public int localTrust(VillageLifeState.VillageKey village) {
        if (!writable || village == null) return 0;
        return SocialReputationRules.clamp(root.getCompoundOrEmpty("local").getIntOr(localKey(village), 0));
    }

    /**
     * True while a trader's warning lasts: it is stored with the server tick at which it ends, so
     * a warning ending at tick 500 is active at tick 499 and over at 500.
     */
    public boolean traderWarningActive(UUID trader, long serverTick) {
        if (!writable || trader == null) return false;
        // The Long.MIN_VALUE default means a trader with no stored warning is never active.
        return root.getCompoundOrEmpty("warnings").getLongOr(trader.toString(), Long.MIN_VALUE) > serverTick;
    }

    /** How many traders' warnings still last at the server tick. */
    public int activeTraderWarnings(long serverTick) {
        if (!writable) return 0;
        CompoundTag warnings = root.getCompoundOrEmpty("warnings");
        return (int) warnings.keySet().stream()
                .filter(trader -> warnings.getLongOr(trader, Long.MIN_VALUE) > serverTick).count();
    }

    /** The villages a trust value is kept for, in key order; malformed keys are skipped. */
    public List<VillageLifeState.VillageKey> trustedVillages() {
        if (!writable) return List.of();
        List<VillageLifeState.VillageKey> villages = new ArrayList<>();
        // Keys are sorted as strings, so anchors sort by their text and not by number.
        for (String key : new TreeSet<>(root.getCompoundOrEmpty("local").keySet())) {
            // The key is split at its last two slashes, because the dimension part holds a colon
            // but no slash.
            int zSlash = key.lastIndexOf('/');
            int xSlash = zSlash < 0 ? -1 : key.lastIndexOf('/', zSlash - 1);
            // Skips keys with fewer than two slashes or an empty dimension.
            if (xSlash <= 0) continue;
            try {
                villages.add(new VillageLifeState.VillageKey(key.substring(0, xSlash),
                        Integer.parseInt(key.substring(xSlash + 1, zSlash)), Integer.parseInt(key.substring(zSlash + 1))));
            } catch (NumberFormatException malformed) {
                // A key that is not dimension/x/z names no village.
            }
        }
        return villages;
    }

    /** Adds to the trust with one village, kept within the rules' range; false when read-only. */
    public boolean adjustLocalTrust(VillageLifeState.VillageKey village, int delta) {
        if (!writable || village == null) return false;
        CompoundTag local = root.getCompoundOrEmpty("local");
        // The old value is clamped before the delta is added, and the sum is clamped again. For
        // example, 90 + 30 stores 100.
        local.putInt(localKey(village), SocialReputationRules.clamp(localTrust(village) + delta));
        // Putting the section back ensures the write lands in the root, whichever compound the
        // lookup returned.
        root.put("local", local);
        return true;
    }

    /**
     * Amends cases (ReparationService) as a live list of the root: "cases" holds the open ones,
     * "history" the closed ones, oldest first. Read-only data gives a detached empty list.
     */
    public ListTag cases(String list) {
        if (!writable) return new ListTag();
        // Any non-list value under that name is replaced by an empty list, so the returned list is
        // the one held in the root. Changes to it are saved.
        if (!(root.get(list) instanceof ListTag)) root.put(list, new ListTag());
        return root.getListOrEmpty(list);
    }

    /**
     * Villages are keyed by dimension and anchor, e.g. "minecraft:overworld/120/-40"; the slash
     * cannot appear in a dimension id.
     */
    private static String localKey(VillageLifeState.VillageKey village) {
        return village.dimension() + "/" + village.anchorX() + "/" + village.anchorZ();
    }

    /** A read-only object writes back exactly what it loaded. */
    public Tag toNbt() {
        // Returns a copy, so callers cannot change the held state through the result.
        return writable ? root.copy() : retained.copy();
    }

    /**
     * Null or an empty compound starts fresh; anything but a compound of schema 1 with an int
     * guild value and compound local and warnings sections makes the object read-only.
     */
    public static SocialReputationData fromNbt(Tag raw) {
        SocialReputationData data = new SocialReputationData();
        // An empty compound counts as no data: the object starts fresh and writable.
        if (raw == null || raw instanceof CompoundTag empty && empty.isEmpty()) return data;
        // The copy is taken before the schema check, so read-only data writes back unchanged.
        data.retained = raw.copy();
        data.writable = raw instanceof CompoundTag nbt
                && nbt.get("schema") instanceof IntTag && nbt.getIntOr("schema", -1) == 1
                && nbt.get("guild") instanceof IntTag
                && nbt.get("local") instanceof CompoundTag
                && nbt.get("warnings") instanceof CompoundTag;
        // The root is a copy, so later changes to the caller's tag do not reach this object.
        if (data.writable) data.root = (CompoundTag) raw.copy();
        return data;
    }
}
