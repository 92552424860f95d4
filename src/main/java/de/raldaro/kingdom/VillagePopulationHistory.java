/*
 * Keeps one village's latest authoritative adult count, the tick it was seen at and the highest
 * count ever seen, and round-trips them through NBT. Loaded data with another schema or
 * out-of-range values is kept verbatim and frozen: observe refuses it and toNbt writes the stored
 * tag back unchanged.
 */
package de.raldaro.kingdom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Compact village-local retained census. */
public final class VillagePopulationHistory {
    private static final int SCHEMA = 1;
    /**
     * -1 together with tick -1 means nothing observed yet; fromNbt requires both sentinels to
     * appear together.
     */
    private int adults = -1;
    private int peak;
    private long tick = -1;
    private Tag retained = new CompoundTag();
    private boolean readOnly;

    boolean observe(int value, boolean authoritative, long observedTick) {
        // Accepts only counts 0..64 and ticks that never go backwards; an equal tick with a
        // different count still replaces the value.
        if (readOnly || !authoritative || value < 0 || value > 64 || observedTick < 0 || observedTick < tick) return false;
        if (value == adults && observedTick == tick) return false;
        adults = value;
        tick = observedTick;
        peak = Math.max(peak, value);
        return true;
    }

    public View view() { return new View(adults, tick, peak >= 5, peak >= 10, readOnly); }

    public record View(int adults, long tick, boolean reachedFive, boolean reachedTen, boolean readOnly) {}

    static VillagePopulationHistory fromNbt(Tag value) {
        VillagePopulationHistory history = new VillagePopulationHistory();
        if (value == null) return history;
        history.retained = value.copy();
        if (!(value instanceof CompoundTag nbt) || nbt.getIntOr("schema", 0) != SCHEMA) { history.readOnly = true; return history; }
        int storedAdults = nbt.getIntOr("adults", -2), storedPeak = nbt.getIntOr("peak", -1);
        long storedTick = nbt.getLongOr("tick", -2);
        // Missing keys default to values that fail these checks, e.g. an absent peak reads -1,
        // below max(0, adults).
        if (storedAdults < -1 || storedAdults > 64 || storedPeak < Math.max(0, storedAdults) || storedPeak > 64 || storedTick < -1 || (storedAdults == -1) != (storedTick == -1)) history.readOnly = true;
        else { history.adults = storedAdults; history.peak = storedPeak; history.tick = storedTick; }
        return history;
    }

    Tag toNbt() {
        if (readOnly) return retained.copy();
        // Starts from a copy of the loaded compound so keys this class does not write survive a
        // save.
        CompoundTag value = retained instanceof CompoundTag old ? old.copy() : new CompoundTag();
        value.putInt("schema", SCHEMA); value.putInt("adults", adults); value.putInt("peak", peak); value.putLong("tick", tick); return value;
    }
}
