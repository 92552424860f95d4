/*
 * After each raid tick, reports the first tick on which the raid counts as a victory to
 * MariusQuestService.raidTick. A per-raid flag keeps later ticks from reporting that victory
 * again.
 */
package de.raldaro.mixin;

import de.raldaro.quest.special.MariusQuestService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Raid.class)
abstract class MariusRaidMixin {
    @Unique
    private boolean villageQuest$victoryRecorded;

    @Inject(method = "tick", at = @At("RETURN"))
    private void villageQuest$raidVictory(ServerLevel world, CallbackInfo ci) {
        Raid raid = (Raid) (Object) this;
        if (!villageQuest$victoryRecorded && raid.isVictory()) {
            // The flag is set before the call so that repeated victorious ticks do nothing.
            villageQuest$victoryRecorded = true;
            MariusQuestService.raidTick(world, raid);
        }
    }
}
