// Stand-in for the game's idle look-around goal (net.minecraft.world.entity.ai.goal.RandomLookAroundGoal).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    /**
     * Never runs, unlike the game's goal.
     */
    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }
}
