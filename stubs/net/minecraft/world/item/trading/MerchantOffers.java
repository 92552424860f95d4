// Stand-in for the game's list of a merchant's trades (net.minecraft.world.item.trading.MerchantOffers).
package net.minecraft.world.item.trading;

/**
 * Holds nothing here; the game's MerchantOffers is a list of offers.
 */
public class MerchantOffers {
}
