/*
 * Mixin accessor that writes the offers field of an AbstractVillager directly, replacing its
 * current trade list.
 */
package de.raldaro.mixin;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets a merchant's offers directly. */
@Mixin(AbstractVillager.class)
public interface MerchantEntityAccessor {
    @Accessor("offers")
    void villageQuest$setOffers(MerchantOffers offers);
}
