// Stand-in for the game's go-to-bed behaviour (net.minecraft.world.entity.ai.behavior.SleepInBed).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Starts when the HOME memory names a free bed in this level within two blocks of the entity and
 * the entity has not woken in the last 100 ticks; the entity then sleeps there. It keeps running
 * while REST is active and HOME still names that bed, and stopping wakes the entity.
 */
public class SleepInBed extends Behavior<LivingEntity> {
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, LivingEntity entity) {
        Brain<?> brain = entity.getBrain();
        if (entity.isSleeping() || !brain.hasMemoryValue(MemoryModuleType.HOME)) return false;
        GlobalPos home = brain.getMemory(MemoryModuleType.HOME).orElseThrow();
        // Measured between block positions and inclusive of 2; the game wants the entity strictly
        // within 2 blocks of the bed's centre.
        if (!home.dimension().equals(level.dimension()) || entity.blockPosition().distSqr(home.pos()) > 4.0) return false;
        if (brain.hasMemoryValue(MemoryModuleType.LAST_WOKEN)
                && level.getGameTime() - brain.getMemory(MemoryModuleType.LAST_WOKEN).orElseThrow() < 100) return false;
        BlockState state = level.getBlockState(home.pos());
        return state.getBlock() instanceof BedBlock && !state.getValue(BedBlock.OCCUPIED);
    }

    @Override
    protected void start(ServerLevel level, LivingEntity entity, long time) {
        entity.startSleeping(entity.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos());
        entity.getBrain().setMemory(MemoryModuleType.LAST_SLEPT, time);
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        entity.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, LivingEntity entity, long time) {
        Brain<?> brain = entity.getBrain();
        BlockPos bed = entity.getSleepingPos().orElse(null);
        return bed != null && brain.isActive(Activity.REST) && brain.hasMemoryValue(MemoryModuleType.HOME)
                && brain.getMemory(MemoryModuleType.HOME).orElseThrow().pos().equals(bed);
    }

    @Override
    protected void stop(ServerLevel level, LivingEntity entity, long time) {
        if (entity.isSleeping()) entity.stopSleeping();
    }
}
