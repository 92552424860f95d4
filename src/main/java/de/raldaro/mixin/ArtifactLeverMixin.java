/*
 * Runs after a lever is used without an item and passes the level, player, position and prior
 * block state to ArtifactJourneyService.leverChanged. The hook runs only on the server with a
 * server player, and only when the use consumed the action.
 */
package de.raldaro.mixin;

import de.raldaro.kingdom.ArtifactJourneyService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LeverBlock.class)
abstract class ArtifactLeverMixin {
    @Inject(method = "useWithoutItem", at = @At("RETURN"))
    private void villageQuest$artifactLever(BlockState before, Level level, BlockPos pos, Player actor,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // A use that did not consume the action is skipped, and so is the client side.
        if (!cir.getReturnValue().consumesAction() || !(level instanceof ServerLevel world)
                || !(actor instanceof ServerPlayer player)) {
            return;
        }
        // before is the immutable state the method was called with, so it still describes the
        // lever as it was before this use.
        ArtifactJourneyService.leverChanged(world, player, pos, before);
    }
}
