// Stand-in for the game's brain behaviour base (net.minecraft.world.entity.ai.behavior.Behavior): start, keep running, stop.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
    private Status status = Status.STOPPED;

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long time) {
        // The game first requires the entry memories and sets a time limit that also ends the run;
        // this stub skips both.
        if (!checkExtraStartConditions(level, entity)) return false;
        status = Status.RUNNING;
        start(level, entity, time);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long time) {
        if (canStillUse(level, entity, time)) tick(level, entity, time);
        else doStop(level, entity, time);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long time) {
        status = Status.STOPPED;
        stop(level, entity, time);
    }

    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return true;
    }

    protected void start(ServerLevel level, E entity, long time) {
    }

    protected boolean canStillUse(ServerLevel level, E entity, long time) {
        return false;
    }

    protected void tick(ServerLevel level, E entity, long time) {
    }

    protected void stop(ServerLevel level, E entity, long time) {
    }

    public enum Status {
        STOPPED,
        RUNNING
    }
}
