/*
 * Wraps the chunk write inside Level.setBlock, runs it first, then passes the previous and new
 * state to three services on server levels only. The guild corner service hears every replacement.
 * Kingdom building is marked changed when BuildingEvidenceChange says the change affects a report
 * and NativeInnBeds does not treat it as the same inn-bed occupancy. The coastal quest is
 * invalidated when the block type changes or a lantern's hanging flag flips. The previous state is
 * returned unchanged so vanilla continues as before.
 */
package de.raldaro.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.raldaro.kingdom.BuildingEvidenceChange;
import de.raldaro.kingdom.KingdomBuildingService;
import de.raldaro.kingdom.NativeInnBeds;
import de.raldaro.quest.special.LutteCoastalQuest;
import de.raldaro.village.GuildCornerPlacementService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Reports block changes to the guild corner, kingdom building and coastal quest services. */
@Mixin(Level.class)
abstract class KingdomBuildingDirtyMixin {
    @WrapOperation(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState villageQuest$dirtyBuilding(LevelChunk chunk, BlockPos pos, BlockState state, int flags,
            Operation<BlockState> original) {
        // The write must happen first so that before holds the state it replaced.
        BlockState before = original.call(chunk, pos, state, flags);
        if ((Object) this instanceof ServerLevel world) {
            GuildCornerPlacementService.onBlockReplaced(world, pos, before, state);
        }
        if (BuildingEvidenceChange.affectsReport(before, state)
                && (Object) this instanceof ServerLevel world
                && !NativeInnBeds.equivalentOwnOccupancy(world, pos, before, state)) {
            KingdomBuildingService.onBlockChanged(world, pos);
        }
        // before can be null, so it is checked here. Because && binds tighter than ||, the lantern
        // test runs only when the block is unchanged, so state is also a lantern and reading its
        // HANGING value is valid.
        if (before != null && (Object) this instanceof ServerLevel world
                && (!before.is(state.getBlock()) || before.is(Blocks.LANTERN)
                && before.getValue(LanternBlock.HANGING) != state.getValue(LanternBlock.HANGING))) {
            LutteCoastalQuest.invalidate(world, pos);
        }
        return before;
    }
}
