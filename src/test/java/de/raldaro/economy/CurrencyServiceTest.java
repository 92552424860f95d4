/*
 * Checks CurrencyService.applyMarketReceipt against the wallet journal in a player's quest data.
 * An AFTER receipt is refused until the journal is begun with the BEFORE marker, and a BEFORE
 * receipt is always refused. The AFTER receipt then takes the balance from 100 to 70 and moves the
 * journal to AFTER. Repeating it still succeeds and leaves 70.
 */
package de.raldaro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.MarketTransferMarker;

import host.Host;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurrencyServiceTest {
    @Test
    void marketReceiptMovesTheBalanceAndAdvancesTheWalletJournal(@TempDir Path world) {
        Host host = Host.start(world);
        ServerLevel level = host.overworld();
        // A random id with no joined player is enough; its quest data is created through
        // QuestState.
        UUID actor = UUID.randomUUID();
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(actor);
        data.setCurrencyBalance(100L);
        MarketTransferMarker before = buy(actor, 30L, 100L);
        MarketTransferMarker after = before.withStage(MarketTransferMarker.Stage.AFTER);

        // Without a begun journal the money side refuses, so the trade would stay held.
        assertFalse(CurrencyService.applyMarketReceipt(level, actor, after));
        // Beginning records the BEFORE marker with the 100 balance the receipt will start from.
        assertTrue(data.marketWallet().begin(actor, before, 100L));
        assertFalse(CurrencyService.applyMarketReceipt(level, actor, before));
        assertTrue(CurrencyService.applyMarketReceipt(level, actor, after));
        assertEquals(70L, CurrencyService.getBalance(level, actor));
        assertEquals(MarketTransferMarker.Stage.AFTER, data.marketWallet().marker().orElseThrow().stage());
        // A retry after a crash succeeds again without charging twice.
        assertTrue(CurrencyService.applyMarketReceipt(level, actor, after));
        assertEquals(70L, CurrencyService.getBalance(level, actor));
        host.stop();
    }

    /**
     * Builds a BUY marker at stage BEFORE from hand-written NBT, with random id, visit and trader
     * values. The plan has 36 empty slots, each limited to 64, as both before and after, so the
     * item side changes nothing.
     */
    private static MarketTransferMarker buy(UUID actor, long price, long balance) {
        ListTag slots = new ListTag();
        ListTag limits = new ListTag();
        for (int i = 0; i < 36; i++) {
            slots.add(new CompoundTag());
            limits.add(IntTag.valueOf(64));
        }
        CompoundTag plan = new CompoundTag();
        plan.putInt("schema", 1);
        plan.putInt("quantity", 1);
        plan.put("commodity", new CompoundTag());
        plan.putString("side", "BUY");
        plan.put("before", slots);
        // A copy keeps the before and after lists as separate tags.
        plan.put("after", slots.copy());
        plan.put("limits", limits);
        CompoundTag transfer = new CompoundTag();
        for (String key : new String[]{"id", "visit", "trader"}) transfer.putString(key, UUID.randomUUID().toString());
        transfer.putString("actor", actor.toString());
        transfer.putString("sku", "bread");
        transfer.putLong("price", price);
        transfer.putLong("beforeBalance", balance);
        // The balance after is derived from the arguments: 100 - 30 = 70, the balance the test
        // expects.
        transfer.putLong("afterBalance", balance - price);
        transfer.put("plan", plan);
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 1);
        root.putString("stage", "BEFORE");
        root.put("transfer", transfer);
        // orElseThrow fails the test if fromNbt does not accept the tag.
        return MarketTransferMarker.fromNbt(root).orElseThrow();
    }
}
