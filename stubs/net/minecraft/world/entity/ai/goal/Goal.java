// Stand-in for the game's mob AI goal (net.minecraft.world.entity.ai.goal.Goal): started when it can be used, ticked while it may go on, then stopped.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** The plain goal is never used: it only holds what it is given. */
    public boolean canUse() {
        return false;
    }

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }
}
