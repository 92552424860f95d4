/*
 * Brackets IronGolem.mobInteract with two hooks that share per-golem fields. The HEAD hook stores
 * the golem's health and whether the used hand holds an iron ingot. The RETURN hook then reports
 * the health gained to MariusQuestService when the interaction consumed the action on the server.
 * The RETURN hook reads only values that the HEAD hook of the same call wrote.
 */
package de.raldaro.mixin;

import de.raldaro.quest.special.MariusQuestService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IronGolem.class)
abstract class IronGolemRepairMixin {
    @Unique
    private float villageQuest$beforeRepair;
    @Unique
    private boolean villageQuest$ironRepair;

    @Inject(method = "mobInteract", at = @At("HEAD"))
    private void villageQuest$repairBefore(Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        villageQuest$beforeRepair = ((IronGolem) (Object) this).getHealth();
        // The item is checked before the interaction, since the repair may use up the held ingot.
        villageQuest$ironRepair = player.getItemInHand(hand).is(Items.IRON_INGOT);
    }

    @Inject(method = "mobInteract", at = @At("RETURN"))
    private void villageQuest$repairAfter(Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        IronGolem golem = (IronGolem) (Object) this;
        if (!villageQuest$ironRepair || !cir.getReturnValue().consumesAction()
                || !(player instanceof ServerPlayer actor) || !(golem.level() instanceof ServerLevel world)) {
            return;
        }
        // Example: health 80 before and 105 after reports a repair of 25.
        MariusQuestService.repaired(world, actor, golem, golem.getHealth() - villageQuest$beforeRepair);
    }
}
