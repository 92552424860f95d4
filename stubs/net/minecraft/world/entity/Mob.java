// Stand-in for the game's mob (net.minecraft.world.entity.Mob): a living entity with navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = createNavigation(level);
    }

    /** Called once from the constructor. */
    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** Follows the current path, one node per tick. */
    @Override
    public void tick() {
        super.tick();
        if (isAlive()) navigation.tick();
    }
}
