// Stand-in for the game's swim-up goal (net.minecraft.world.entity.ai.goal.FloatGoal).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    /**
     * Never runs, unlike the game's goal, which makes the mob jump in water.
     */
    public FloatGoal(Mob mob) {
        this.mob = mob;
    }
}
