// Stand-in for the game's mob AI goal (net.minecraft.world.entity.ai.goal.Goal); goals are held, not run.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
