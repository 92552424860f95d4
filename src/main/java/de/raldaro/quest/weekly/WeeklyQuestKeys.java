/*
 * String keys under a "weekly." namespace, grouped by area: harvest, bakehouse, smith, pasture,
 * market, night watch and road warden, plus one shared entry. The class holds only these
 * constants, so callers refer to a key by field name and never repeat the literal text.
 */
package de.raldaro.quest.weekly;

public final class WeeklyQuestKeys {

    public static final String HARVEST_WHEAT = "weekly.harvest.wheat";
    public static final String HARVEST_CARROT = "weekly.harvest.carrot";
    public static final String HARVEST_POTATO = "weekly.harvest.potato";
    public static final String HARVEST_BREAD = "weekly.harvest.bread";
    /**
     * Each area has its own "last_" keys beside its counters; the bakehouse has one for bread and
     * one for pie.
     */
    public static final String HARVEST_LAST_BREAD = "weekly.harvest.last_bread";
    public static final String BAKEHOUSE_BREAD = "weekly.bakehouse.bread";
    public static final String BAKEHOUSE_PIE = "weekly.bakehouse.pie";
    public static final String BAKEHOUSE_POTATO = "weekly.bakehouse.baked_potato";
    public static final String BAKEHOUSE_LAST_BREAD = "weekly.bakehouse.last_bread";
    public static final String BAKEHOUSE_LAST_PIE = "weekly.bakehouse.last_pie";

    public static final String SMITH_ORE = "weekly.smith.ore";
    public static final String SMITH_IRON = "weekly.smith.iron";
    public static final String SMITH_GOLD_ORE = "weekly.smith.gold_ore";
    public static final String SMITH_GOLD = "weekly.smith.gold";

    public static final String PASTURE_BREED = "weekly.pasture.breed";
    public static final String PASTURE_SHEAR = "weekly.pasture.shear";
    public static final String PASTURE_WOOL = "weekly.pasture.wool";
    public static final String PASTURE_EXPECTED_WOOL = "weekly.pasture.expected_wool";
    /**
     * The only pair where one key's name extends another's, "expected_wool" and
     * "expected_wool_expire".
     */
    public static final String PASTURE_EXPECTED_WOOL_EXPIRE = "weekly.pasture.expected_wool_expire";
    public static final String PASTURE_LAST_WOOL = "weekly.pasture.last_wool";

    public static final String MARKET_TRADES = "weekly.market.trades";
    public static final String MARKET_EMERALDS = "weekly.market.emeralds";
    public static final String MARKET_PILGRIM_PURCHASES = "weekly.market.pilgrim_purchases";

    public static final String NIGHTWATCH_ZOMBIES = "weekly.nightwatch.zombies";
    public static final String NIGHTWATCH_SKELETONS = "weekly.nightwatch.skeletons";
    public static final String ROADWARDEN_HOSTILES = "weekly.roadwarden.hostiles";
    public static final String ROADWARDEN_CREEPERS = "weekly.roadwarden.creepers";

    /**
     * This is the only key with no area segment between "weekly." and its own name.
     */
    public static final String SHARED_TURN_IN_CONSUMED = "weekly.shared_turn_in_consumed";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private WeeklyQuestKeys() {
    }
}
