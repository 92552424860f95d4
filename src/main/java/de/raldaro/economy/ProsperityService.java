package de.raldaro.economy;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Prosperity ranks a player has bought, per branch, and the prices they set. Ranks are kept in
 * the player's pilgrim ints under "prosperity.rank.<branch id>", next to "prosperity.stat.earned".
 */
public final class ProsperityService {
    public static final int MAX_RANK = 3;
    /** Percent off per rank; rank 3 gives 15, the most any price policy accepts. */
    public static final int DISCOUNT_PER_RANK = 5;
    /** Cost of reaching rank 1, 2 and 3. */
    private static final long[] RANK_COSTS = {120L, 240L, 480L};
    private static final long COMMISSION_FEE = 10L;
    private static final long MAX_PRICE = 1_000_000_000L;

    /** Services a village offers for money. */
    public enum VillageService {
        VILLAGE_FESTIVAL(60L);

        private final long cost;

        VillageService(long cost) {
            this.cost = cost;
        }

        public long cost() {
            return cost;
        }
    }

    private ProsperityService() {
    }

    /** The player's rank in a branch, always within 0..3; 0 without player, data or branch. */
    public static int rank(ServerLevel world, UUID player, ProsperityBranch branch) {
        if (world == null || player == null || branch == null) return 0;
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayersView().get(player);
        return data == null ? 0 : Math.clamp(data.getPilgrimInt(rankKey(branch)), 0, MAX_RANK);
    }

    private static String rankKey(ProsperityBranch branch) {
        return "prosperity.rank." + branch.id();
    }

    /** Cost of the next rank; null world or player ask for rank 1. A branch at rank 3 costs 0. */
    public static long nextRankCost(ServerLevel world, UUID player, ProsperityBranch branch) {
        int rank = rank(world, player, branch);
        return rank >= MAX_RANK ? 0L : RANK_COSTS[rank];
    }

    /** Fee on top of a commissioned offer, lowered by the player's market rank; nulls give the full fee. */
    public static long commissionFee(ServerLevel world, UUID player) {
        return discounted(COMMISSION_FEE, rank(world, player, ProsperityBranch.MARKET));
    }

    /**
     * The lowest price a shop offer of this base price can reach, at the best discount (rank 3);
     * within 0..1e9. For example 50 gives ceil(42.5) = 43.
     */
    public static long minimumShopPrice(long base) {
        if (base <= 0L) return 0L;
        return discounted(Math.min(base, MAX_PRICE), MAX_RANK);
    }

    /** Rounds up and never goes below 1, as market prices do. */
    private static long discounted(long base, int rank) {
        return Math.max(1L, (base * (100L - (long) rank * DISCOUNT_PER_RANK) + 99L) / 100L);
    }
}
