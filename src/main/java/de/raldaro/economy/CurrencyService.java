package de.raldaro.economy;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.MarketTransferMarker;
import de.raldaro.kingdom.MarketWalletJournal;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * The players' money, kept in marks on their quest data (one crown is ten silver marks). Every
 * change marks the quest state dirty.
 */
public final class CurrencyService {
    /**
     * Converts marks to crowns and silver marks for display only; balances are stored and charged
     * in marks.
     */
    private static final long MARKS_PER_CROWN = 10L;

    private CurrencyService() {
    }

    /** A player without quest data has nothing; a balance never reads below zero. */
    public static long getBalance(ServerLevel world, UUID player) {
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayersView().get(player);
        // A negative stored balance reads as 0 here. removeBalance still compares against the raw
        // value.
        return data == null ? 0L : Math.max(0L, data.getCurrencyBalance());
    }

    /** Adds a payment; amounts of zero or less change nothing and the sum stops at Long.MAX_VALUE. */
    public static void addBalance(ServerLevel world, UUID player, long amount) {
        if (amount <= 0L) return;
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player);
        // A negative stored balance counts as 0, so a payment starts from zero rather than paying
        // off a debt.
        long balance = Math.max(0L, data.getCurrencyBalance());
        // Checking before adding avoids a long wrap to a negative value. For example, MAX_VALUE -
        // 5 plus 10 gives MAX_VALUE.
        data.setCurrencyBalance(balance > Long.MAX_VALUE - amount ? Long.MAX_VALUE : balance + amount);
        state.setDirty();
    }

    /**
     * Takes a payment, or refuses without change when the balance is too low or the amount is
     * negative. It also refuses while a market trade is unsettled: that trade is settled against
     * the exact balance it started from, so a charge in between would hold it for good.
     */
    public static boolean removeBalance(ServerLevel world, UUID player, long amount) {
        if (amount < 0L) return false;
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player);
        // The raw balance is used with no clamp. An amount of 0 succeeds on any balance of zero or
        // more while no trade is open.
        long balance = data.getCurrencyBalance();
        if (balance < amount || marketTradeOpen(data.marketWallet())) return false;
        data.setCurrencyBalance(balance - amount);
        state.setDirty();
        return true;
    }

    /**
     * A read-only journal, or a marker at BEFORE or AFTER, counts as open. No marker means no
     * trade is open.
     */
    private static boolean marketTradeOpen(MarketWalletJournal wallet) {
        return wallet.readOnly() || wallet.marker().map(marker -> marker.stage() == MarketTransferMarker.Stage.BEFORE
                || marker.stage() == MarketTransferMarker.Stage.AFTER).orElse(false);
    }

    /**
     * The money side of a market trade: moves the balance from the marker's before to its after
     * amount and advances the wallet journal from BEFORE to AFTER, so the trade can commit. A
     * retry after both already happened succeeds again; anything else (another transfer, another
     * balance, a read-only journal) changes nothing and returns false, which holds the trade.
     */
    public static boolean applyMarketReceipt(ServerLevel world, UUID player, MarketTransferMarker after) {
        // Rejects a marker that is not at AFTER, belongs to another player, or ends below zero.
        if (after == null || after.stage() != MarketTransferMarker.Stage.AFTER || !after.actor().equals(player)
                || after.afterBalance() < 0L) return false;
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player);
        MarketWalletJournal wallet = data.marketWallet();
        Optional<MarketTransferMarker> current = wallet.marker();
        if (wallet.readOnly() || current.isEmpty() || !current.get().sameTransfer(after)) return false;
        long balance = data.getCurrencyBalance();
        // This is a retry after success. Nothing changes, and it succeeds only if nothing has
        // charged the balance since.
        if (current.get().stage() == MarketTransferMarker.Stage.AFTER) return balance == after.afterBalance();
        // The journal advances before the balance is written. A refused advance leaves both
        // unchanged.
        if (current.get().stage() != MarketTransferMarker.Stage.BEFORE || balance != after.beforeBalance()
                || !wallet.advance(after)) return false;
        data.setCurrencyBalance(after.afterBalance());
        state.setDirty();
        return true;
    }

    /**
     * Shows an amount of marks as crowns and silver marks, e.g. 24 as "2 crowns 4 silver marks",
     * 20 as "2 crowns" and 0 as "0 silver marks"; negative amounts show as zero.
     */
    public static Component formatBalance(long marks) {
        long safe = Math.max(0L, marks);
        // For example, 24 gives 2 crowns and 4 silver marks.
        long crowns = safe / MARKS_PER_CROWN;
        long silver = safe % MARKS_PER_CROWN;
        if (crowns == 0L) return amount(silver, "silvermark");
        if (silver == 0L) return amount(crowns, "crown");
        return Component.translatable("text.village-quest.currency.both", amount(crowns, "crown"),
                amount(silver, "silvermark"));
    }

    private static Component amount(long count, String unit) {
        // Only exactly 1 takes the ".one" form; 0 uses ".other".
        return Component.translatable("text.village-quest.currency.amount", count,
                Component.translatable("text.village-quest.currency.unit." + unit + (count == 1L ? ".one" : ".other")));
    }
}
