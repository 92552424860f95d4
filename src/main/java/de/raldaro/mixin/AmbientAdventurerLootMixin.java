/*
 * Hooks the start of LivingEntity.dropAllDeathLoot and cancels the whole drop, before any loot is
 * produced, when AmbientAdventurerCombat.suppressLoot returns true for the dying entity and its
 * damage source.
 */
package de.raldaro.mixin;

import de.raldaro.ambient.AmbientAdventurerCombat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels death loot when the ambient adventurer combat logic asks for it. */
@Mixin(LivingEntity.class)
public abstract class AmbientAdventurerLootMixin {
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void villageQuest$ambientFinalKill(ServerLevel world, DamageSource source, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a LivingEntity at
        // compile time.
        if (AmbientAdventurerCombat.suppressLoot((LivingEntity) (Object) this, source)) ci.cancel();
    }
}
