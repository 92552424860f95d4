package de.raldaro.mixin;

import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.quest.special.LutteCoastalQuest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports a block a player placed to the encounter light quest and the coastal quest. */
@Mixin(BlockItem.class)
abstract class BlockItemPlacedMixin {
    /**
     * The full descriptor selects this place overload. At RETURN the result is known, so a
     * placement that did not consume the action is never reported.
     */
    @Inject(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;",
            at = @At("RETURN"))
    private void villageQuest$placed(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Only a placement that consumed the action, server-side and by a server player, is reported.
        if (!cir.getReturnValue().consumesAction() || !(context.getLevel() instanceof ServerLevel world)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Both quests receive the same clicked position from one placement, the encounter quest
        // first.
        EncounterQuestService.placed(world, player, context.getClickedPos());
        LutteCoastalQuest.placed(world, player, context.getClickedPos());
    }
}
