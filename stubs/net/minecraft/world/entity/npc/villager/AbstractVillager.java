// Stand-in for the game's trading mob base (net.minecraft.world.entity.npc.villager.AbstractVillager): holds the offers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    /** Null until trades are made; the mod's accessor mixin sets it directly. */
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    /** A trade was taken from the result slot (payment gone, result given); the plain merchant keeps no use counts. */
    public void notifyTrade(MerchantOffer offer) {
    }
}
