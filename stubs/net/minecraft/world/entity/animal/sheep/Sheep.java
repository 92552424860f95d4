// Stand-in for the game's sheep (net.minecraft.world.entity.animal.sheep.Sheep): bred with wheat and tempted by it, shearable while grown.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // The game adds more goals.
        goalSelector.addGoal(3, new TemptGoal(this, 1.1, this::isFood, false));
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    /**
     * The game also requires the sheep unsheared.
     */
    public boolean readyForShearing() {
        return isAlive() && !isBaby();
    }
}
