// Stand-in for the game's statistic type (net.minecraft.stats.StatType): hands out one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new HashMap<>();

    StatType() {
    }

    /** The same Stat for the same value, so counters find it again. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
    }
}
