/*
 * At the start of Raider.die, reports the raider to MariusQuestService.raidKill when the damage
 * source's causing entity is a server player, which in vanilla includes a player's projectiles.
 * This happens only in a server level.
 */
package de.raldaro.mixin;

import de.raldaro.quest.special.MariusQuestService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.raid.Raider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Raider.class)
abstract class MariusRaiderMixin {
    @Inject(method = "die", at = @At("HEAD"))
    private void villageQuest$raidKill(DamageSource source, CallbackInfo ci) {
        Raider raider = (Raider) (Object) this;
        if (source.getEntity() instanceof ServerPlayer player && raider.level() instanceof ServerLevel world) {
            MariusQuestService.raidKill(world, player, raider);
        }
    }
}
