// Stand-in for the game's server-side statistics counter (net.minecraft.stats.ServerStatsCounter); host data, kept in memory.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
