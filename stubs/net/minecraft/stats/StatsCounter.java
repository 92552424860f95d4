// Stand-in for the game's statistics counter (net.minecraft.stats.StatsCounter): a player's value per statistic, 0 when unset.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    /** What the game counts as the player acts (the harness's actions call it). */
    public void increment(net.minecraft.world.entity.player.Player player, Stat<?> stat, int amount) {
        // Here the sum can wrap past Integer.MAX_VALUE, while the game caps the value there.
        stats.merge(stat, amount, Integer::sum);
    }
}
