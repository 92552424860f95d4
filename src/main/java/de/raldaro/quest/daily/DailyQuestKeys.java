/*
 * Defines the string keys under which daily quest state is stored, so code that reads and writes
 * that state can share one spelling of each key. The keys cover per-quest progress counters, a
 * completion flag, a key prefix, and entries for expected amounts, last counts and expiry ticks.
 */
package de.raldaro.quest.daily;

/** Shared persisted daily quest state keys. */
public final class DailyQuestKeys {
    /**
     * Each value must stay unique and unchanged once saved data exists, because a renamed or
     * duplicated string would read or overwrite the wrong stored entry.
     */
    public static final String HONEY_PROGRESS = "daily.honey.progress";
    public static final String COMB_PROGRESS = "daily.honeycomb.progress";
    public static final String WHEAT_PROGRESS = "daily.wheat.progress";
    public static final String BREAD_PROGRESS = "daily.bread.progress";
    public static final String CARROT_PROGRESS = "daily.carrot.progress";
    public static final String POTATO_PROGRESS = "daily.potato.progress";
    public static final String WOOD_PROGRESS = "daily.wood.progress";
    public static final String COAL_PROGRESS = "daily.coal.progress";
    public static final String IRON_PROGRESS = "daily.iron.progress";
    public static final String SMITH_COAL_PROGRESS = "daily.smith.coal.progress";
    public static final String SHEEP_PROGRESS = "daily.sheep.progress";
    public static final String WOOL_PROGRESS = "daily.wool.progress";
    public static final String RIVER_FISH_PROGRESS = "daily.river.fish.progress";
    public static final String RIVER_COOKED_FISH_PROGRESS = "daily.river.cooked_fish.progress";
    public static final String AUTUMN_PUMPKIN_PROGRESS = "daily.autumn.pumpkin.progress";
    public static final String AUTUMN_MELON_PROGRESS = "daily.autumn.melon.progress";
    public static final String SMITH_SMELT_ORE_PROGRESS = "daily.smith_smelt.ore.progress";
    public static final String SMITH_SMELT_INGOT_PROGRESS = "daily.smith_smelt.ingot.progress";
    public static final String STALL_BREED_PROGRESS = "daily.stall.breed.progress";
    public static final String TRADE_PROGRESS = "daily.trade.progress";
    public static final String TRADE_EMERALD_PROGRESS = "daily.trade.emerald.progress";
    public static final String MARKET_ROUNDS_VISITS = "daily.market_rounds.visits";
    public static final String MARKET_ROUNDS_TRADES = "daily.market_rounds.trades";
    /**
     * The trailing dot marks this as a prefix rather than a complete key, and a further identifier
     * is appended to it to form individual keys.
     */
    public static final String MARKET_ROUNDS_VISITED_PREFIX = "daily.market_rounds.visited.";
    public static final String ZOMBIE_CULL_PROGRESS = "daily.zombie_cull.progress";
    public static final String SKELETON_PATROL_PROGRESS = "daily.skeleton_patrol.progress";
    public static final String SPIDER_SWEEP_PROGRESS = "daily.spider_sweep.progress";
    public static final String CREEPER_WATCH_PROGRESS = "daily.creeper_watch.progress";
    /**
     * Unlike the neighbouring counters, this quest has both a completion flag key and a separate
     * progress counter key.
     */
    public static final String PET_COLLAR_DONE = "daily.pet_collar.done";
    public static final String PET_COLLAR_PROGRESS = "daily.pet_collar.progress";
    /**
     * The keys from here on hold bookkeeping values such as expected amounts, last seen counts and
     * expiry ticks, rather than quest progress counters.
     */
    public static final String EXPECTED_HONEY = "daily.honey.expected";
    public static final String EXPECTED_COMB = "daily.honeycomb.expected";
    public static final String LAST_HONEY_COUNT = "daily.honey.last_count";
    public static final String LAST_COMB_COUNT = "daily.honeycomb.last_count";
    public static final String SHARED_TURN_IN_CONSUMED = "daily.shared_turn_in_consumed";
    public static final String LAST_BREAD_CRAFTED = "daily.bread.last_crafted";
    public static final String LAST_FISH_CAUGHT = "daily.river.last_fish_caught";
    public static final String LAST_WOOL_PICKED_UP = "daily.wool.last_picked_up";
    public static final String EXPECTED_WOOL = "daily.wool.expected";
    /**
     * Wool has its own expiry key, so its expiry is stored apart from the value held under the
     * general expiry key below.
     */
    public static final String EXPECTED_WOOL_EXPIRE_TICKS = "daily.wool.expected_expire_ticks";
    public static final String EXPECTED_EXPIRE_TICKS = "daily.expected_expire_ticks";

    /**
     * The private constructor and the final class keep this type from being instantiated, so it
     * serves only as a holder for the constants.
     */
    private DailyQuestKeys() {
    }
}
