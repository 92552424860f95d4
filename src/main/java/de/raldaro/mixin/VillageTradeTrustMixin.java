package de.raldaro.mixin;

import de.raldaro.shrine.VillageTradeTrustService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports a villager's committed trade as trust proof for its village. */
@Mixin(AbstractVillager.class)
abstract class VillageTradeTrustMixin {
    /**
     * The result slot calls this once per trade taken, after payment and result have moved; each
     * call is one trade with its own id.
     */
    @Inject(method = "notifyTrade", at = @At("RETURN"))
    private void villageQuest$committedTrade(MerchantOffer offer, CallbackInfo ci) {
        // The double cast is needed because, to the compiler, the mixin class is not a subtype of
        // AbstractVillager.
        AbstractVillager merchant = (AbstractVillager) (Object) this;
        // Only a Villager counts, so other merchants such as wandering traders add no trust. A
        // trade without a server player is skipped as well.
        if (merchant instanceof Villager villager && merchant.getTradingPlayer() instanceof ServerPlayer player
                && merchant.level() instanceof ServerLevel level) {
            VillageTradeTrustService.onCommittedTrade(level, player, villager, UUID.randomUUID());
        }
    }
}
