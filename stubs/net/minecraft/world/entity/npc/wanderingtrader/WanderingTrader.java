// Stand-in for the game's wandering trader (net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader).
package net.minecraft.world.entity.npc.wanderingtrader;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    /** Host data: the offers a trader fills in; none unless a test or run sets this. */
    public static Function<ServerLevel, MerchantOffers> hostTrades = level -> new MerchantOffers();

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** Fills the offers from the host data (the mod's invoker mixin calls this). */
    protected void updateTrades(ServerLevel level) {
        // The game's draws random offers instead.
        offers = hostTrades.apply(level);
    }
}
