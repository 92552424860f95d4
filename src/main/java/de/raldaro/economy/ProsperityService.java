package de.raldaro.economy;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.reward.RewardItems;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.shop.ShopAcquisitionCatalog;
import de.raldaro.shop.ShopService;
import de.raldaro.shop.ShopSupplementalCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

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
    /**
     * Caps the base so that base * 100 in discounted stays far from long overflow.
     */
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
        // With a fee of 10, rank 1 still costs 10 (ceil of 9.5), rank 2 costs 9 and rank 3 costs 9
        // (ceil of 8.5).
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

    /**
     * Buys the next rank of the branch, or the shop offer, whose id the entry names, if the player
     * can pay it, and answers with the prosperity view of the same session.
     */
    public static void handleAction(ServerPlayer player, Payloads.EconomyActionPayload payload) {
        ServerLevel world = player.level();
        UUID id = player.getUUID();
        for (ProsperityBranch branch : ProsperityBranch.values()) {
            if (!branch.id().equals(payload.entry())) continue;
            int rank = rank(world, id, branch);
            long cost = nextRankCost(world, id, branch);
            // The rank check comes first. A maxed branch costs 0, and removeBalance would accept
            // that and raise the rank to 4. removeBalance also refuses while a market trade is
            // open.
            if (rank < MAX_RANK && CurrencyService.removeBalance(world, id, cost)) {
                QuestState state = QuestState.get(world.getServer());
                // The new rank is built from the rank read before paying, so one action raises it
                // by exactly one.
                state.getPlayerData(id).setPilgrimInt(rankKey(branch), rank + 1);
                state.setDirty();
            }
        }
        // This is checked separately from the branch loop, so an entry matching neither buys
        // nothing.
        if (ShopService.offerIds().contains(payload.entry())) buy(world, player, payload.entry());
        // The view is sent even when nothing was bought, so the client sees the current balance
        // and ranks. It is sent only if the client accepts the payload.
        if (ServerPlayNetworking.canSend(player, Payloads.EconomyPayload.ID)) {
            ServerPlayNetworking.send(player, view(world, player, payload.session()));
        }
    }

    /**
     * Buys a shop offer at its price: the goods go through the paid-shop queue into the inventory
     * (what does not fit stays queued); a short balance refuses it without change.
     */
    public static void buy(ServerLevel world, ServerPlayer player, String offer) {
        VanillaRewardService.enqueuePurchase(world, player, goods(world, offer), ShopService.offer(offer).price());
    }

    /** The goods a shop offer delivers: an acquisition pack's, or the supplemental offer's one item. */
    public static List<ItemStack> goods(ServerLevel world, String offer) {
        if (ShopAcquisitionCatalog.all().containsKey(offer)) {
            return RewardItems.create(world, ShopAcquisitionCatalog.all().get(offer).goods());
        }
        // Any offer not in the acquisition catalog is taken as a supplemental offer with a single
        // item.
        return List.of(new ItemStack(BuiltInRegistries.ITEM.getValue(ShopSupplementalCatalog.offer(offer).item())));
    }

    /** The prosperity view: a section with an entry per branch, at its rank and next cost, and one with the shop offers. */
    static Payloads.EconomyPayload view(ServerLevel world, ServerPlayer player, int session) {
        UUID id = player.getUUID();
        long balance = CurrencyService.getBalance(world, id);
        List<Payloads.EconomyEntryData> entries = new ArrayList<>();
        for (ProsperityBranch branch : ProsperityBranch.values()) {
            int rank = rank(world, id, branch);
            long cost = nextRankCost(world, id, branch);
            entries.add(new Payloads.EconomyEntryData(branch.id(), branch.icon(), branch.title(),
                    CurrencyService.formatBalance(cost), List.of(branch.benefit(rank)), cost,
                    Component.translatable("screen.village-quest.prosperity.buy"),
                    rank < MAX_RANK && balance >= cost, rank >= MAX_RANK));
        }
        List<Payloads.EconomyEntryData> offers = new ArrayList<>();
        // The TreeSet sorts offer ids, so the shop section always lists them in the same order.
        for (String offer : new TreeSet<>(ShopService.offerIds())) {
            long price = ShopService.offer(offer).price();
            offers.add(new Payloads.EconomyEntryData(offer, "shop",
                    Component.translatable("text.village-quest.shop.offer." + offer + ".title"),
                    CurrencyService.formatBalance(price),
                    List.of(Component.translatable("text.village-quest.shop.offer." + offer + ".description")), price,
                    Component.translatable("screen.village-quest.prosperity.collection.buy"), balance >= price, false));
        }
        return new Payloads.EconomyPayload(session, balance, List.of(), List.of(new Payloads.EconomySectionData(
                "branches", Component.translatable("screen.village-quest.prosperity.branches"), "project_market",
                entries), new Payloads.EconomySectionData("shop",
                Component.translatable("screen.village-quest.prosperity.section.shop"), "shop", offers)));
    }

    /** Rounds up and never goes below 1, as market prices do. */
    private static long discounted(long base, int rank) {
        // Adding 99 before dividing rounds up. For example, base 10 at rank 1 gives (950 + 99) /
        // 100 = 10. The floor of 1 keeps any price from reaching 0.
        return Math.max(1L, (base * (100L - (long) rank * DISCOUNT_PER_RANK) + 99L) / 100L);
    }
}
