/*
 * Mixin invoker that calls WanderingTrader.updateTrades for a given server level from outside the
 * class.
 */
package de.raldaro.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes the wandering trader's own trade refill. */
@Mixin(WanderingTrader.class)
public interface WanderingTraderEntityInvoker {
    @Invoker("updateTrades")
    void villageQuest$invokeFillRecipes(ServerLevel world);
}
