package de.raldaro.caravan;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The trade guild's bookkeeping: freight that could not be delivered goes back to its owner. */
public final class TradeGuildService {
    private TradeGuildService() { }

    // "<item id>*<count>" entries joined by ';', in the order they were refunded.
    private static final String REFUND = "trade_guild.pending_refund";

    /** Books returned freight for its owner; it is handed over when the owner is next online. */
    static void addRefund(PlayerQuestData data, Item item, int count) {
        // Air and counts of zero or less book nothing.
        if (item == null || item == Items.AIR || count <= 0) return;
        // For example "minecraft:wheat*12".
        String entry = BuiltInRegistries.ITEM.getKey(item) + "*" + count;
        String pending = data.getTradeRouteString(REFUND);
        data.setTradeRouteString(REFUND, pending.isEmpty() ? entry : pending + ";" + entry);
    }

    /**
     * Hands every booked refund to the player; what the inventory cannot take stays booked for the
     * next time.
     */
    public static void deliverPendingRefund(ServerLevel world, ServerPlayer player) {
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        String pending = data.getTradeRouteString(REFUND);
        if (pending.isEmpty()) return;
        // Cleared first; whatever does not fit is booked again through addRefund, in the original
        // order.
        data.setTradeRouteString(REFUND, "");
        for (String entry : pending.split(";")) {
            // Entries without '*' or without an id before it are skipped, and so dropped.
            int star = entry.lastIndexOf('*');
            if (star <= 0) continue;
            Identifier id = Identifier.tryParse(entry.substring(0, star));
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR) continue;
            int count;
            try {
                count = Integer.parseInt(entry.substring(star + 1));
            } catch (NumberFormatException malformed) {
                continue;
            }
            // Hands the count out in stacks of at most max: 70 with a max of 64 goes in as 64,
            // then 6.
            int max = new ItemStack(item).getMaxStackSize();
            while (count > 0) {
                ItemStack stack = new ItemStack(item, Math.min(count, max));
                int offered = stack.getCount();
                player.getInventory().add(stack);
                // Counts only what the inventory took; a stack taken in part ends the loop with
                // the rest still owed.
                count -= offered - stack.getCount();
                if (!stack.isEmpty()) break;
            }
            // Books what is left; a count of 0 books nothing.
            addRefund(data, item, count);
        }
        state.setDirty();
        player.inventoryMenu.broadcastChanges();
    }
}
