// Stand-in for the game's wake-up behaviour (net.minecraft.world.entity.ai.behavior.WakeUp).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.schedule.Activity;

public final class WakeUp {
    private WakeUp() {}

    /** A one-shot: a sleeper whose brain is not resting gets up; it never stays running. */
    public static BehaviorControl<LivingEntity> create() {
        return new BehaviorControl<>() {
            @Override
            public Behavior.Status getStatus() {
                return Behavior.Status.STOPPED;
            }

            @Override
            public boolean tryStart(ServerLevel level, LivingEntity entity, long time) {
                if (entity.getBrain().isActive(Activity.REST) || !entity.isSleeping()) return false;
                entity.stopSleeping();
                return true;
            }

            @Override
            public void tickOrStop(ServerLevel level, LivingEntity entity, long time) {
            }

            @Override
            public void doStop(ServerLevel level, LivingEntity entity, long time) {
            }
        };
    }
}
