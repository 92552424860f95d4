/*
 * Injects at the end of TemptGoal.start, so a mob that has just begun to follow a tempting player
 * is passed to ArtifactJourneyService.following. Only an Animal tempted by a ServerPlayer in a
 * ServerLevel is reported, so client-side goals and other mobs are skipped.
 */
package de.raldaro.mixin;

import de.raldaro.kingdom.ArtifactJourneyService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports an animal that starts following a player to the artifact journey's flock deed. */
@Mixin(TemptGoal.class)
abstract class ArtifactFlockMixin {
    /**
     * TemptGoal's own fields, read after start has set the player being followed.
     */
    @Shadow @Final protected PathfinderMob mob;
    @Shadow protected Player player;

    @Inject(method = "start", at = @At("TAIL"))
    private void villageQuest$following(CallbackInfo ci) {
        if (mob instanceof Animal animal && player instanceof ServerPlayer leader
                && animal.level() instanceof ServerLevel world) {
            ArtifactJourneyService.following(world, leader, animal);
        }
    }
}
