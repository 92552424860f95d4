package de.raldaro.economy;

import de.raldaro.data.PlayerQuestData;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Deterministic valuation and daily capacity for delivery contracts.
 */
public final class DeliveryEconomy {
    public static final int DAILY_COMMISSIONS = 3;

    private static final String DAY = "economy.delivery_day";
    private static final String ACCEPTED = "economy.delivery_accepted";

    private DeliveryEconomy() {
    }

    /** Value in marks, priced in tenths of a mark per item; never less than one. */
    public static int materialValue(Item item, int amount) {
        int tenths;
        if (item == Items.WHEAT || item == Items.POTATO || item == Items.WHEAT_SEEDS
                || item == Items.DANDELION || item == Items.EGG || item == Items.FEATHER) tenths = 1;
        else if (item == Items.BREAD) tenths = 3;
        else if (item == Items.HAY_BLOCK) tenths = 9;
        else if (item == Items.BOOK) tenths = 9;
        else if (item == Items.IRON_INGOT) tenths = 6;
        else if (item == Items.LEATHER || item == Items.HONEYCOMB) tenths = 5;
        else if (item == Items.HONEY_BOTTLE || item == Items.CANDLE || item == Items.INK_SAC) tenths = 8;
        else if (item == Items.COPPER_INGOT || item == Items.WOOL.white()) tenths = 3;
        else tenths = 2;
        // Tenths round half-up to whole marks with a floor of 1. For example, 7 bread at 3 tenths
        // is 2.1 and pays 2, and one wheat at 0.1 still pays 1. A negative amount counts as zero.
        return Math.max(1, (int) Math.round(Math.max(0, amount) * tenths / 10.0));
    }

    /** Shared base for notice-board freight. */
    public static int freightBase(Item item, int amount, int rank) {
        // Rank is clamped to 1..5, so the base is always at least the material value plus 8.
        return materialValue(item, amount) + 7 + Math.max(1, Math.min(5, rank));
    }

    /** Small, bounded route premiums. */
    public static int transportBonus(int distance, boolean specialized, boolean office,
            boolean dangerous) {
        // Distance adds one per full 750 blocks, at most 3. With all three flags set, the premium
        // ranges from 6 to 9.
        return Math.min(3, Math.max(0, distance) / 750)
                + (specialized ? 2 : 0) + (office ? 2 : 0) + (dangerous ? 2 : 0);
    }

    /** Reward for a regional trade delivery with a bounded distance premium. */
    public static int regionalReward(Item item, int amount, int distance) {
        // The distance premium here caps at 4, which is reached from 3,000 blocks on.
        return materialValue(item, amount) + 6 + Math.min(4, Math.max(0, distance) / 750);
    }

    /**
     * A strictly later day always allows acceptance, because reserve resets the count then. On the
     * stored day or an earlier one, fewer than 3 must be accepted.
     */
    public static boolean canAccept(PlayerQuestData data, int gameDay) {
        return gameDay > data.getTradeRouteInt(DAY)
                || Math.max(0, data.getTradeRouteInt(ACCEPTED)) < DAILY_COMMISSIONS;
    }

    /** Reserves one of the day's commissions, resetting the count on a new day. */
    public static boolean reserve(PlayerQuestData data, int gameDay) {
        if (!canAccept(data, gameDay)) return false;
        // Only a strictly later day resets the count. An earlier day keeps the stored day and
        // count.
        if (gameDay > data.getTradeRouteInt(DAY)) {
            data.setTradeRouteInt(DAY, gameDay);
            data.setTradeRouteInt(ACCEPTED, 0);
        }
        data.setTradeRouteInt(ACCEPTED, Math.max(0, data.getTradeRouteInt(ACCEPTED)) + 1);
        return true;
    }
}
