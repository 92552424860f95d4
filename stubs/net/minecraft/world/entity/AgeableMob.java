// Stand-in for the game's mob with a baby stage (net.minecraft.world.entity.AgeableMob); host mobs are grown.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here, while the game's mob is a baby while its age is below zero.
     */
    public boolean isBaby() {
        return false;
    }
}
