// Stand-in for the game's single merchant trade (net.minecraft.world.item.trading.MerchantOffer): what it costs, what it gives.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack result;

    public MerchantOffer(ItemStack costA, ItemStack result) {
        this.costA = costA;
        this.result = result;
    }

    /**
     * Unlike the game, the count is not adjusted by demand or special price.
     */
    public ItemStack getCostA() {
        return costA.copy();
    }

    public ItemStack getResult() {
        return result;
    }
}
