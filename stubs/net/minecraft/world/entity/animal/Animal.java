// Stand-in for the game's breedable animal (net.minecraft.world.entity.animal.Animal): its food and whether it can fall in love.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Whether the stack is this animal's breeding food. */
    public abstract boolean isFood(ItemStack stack);

    /** Host animals are never already in love. */
    public boolean canFallInLove() {
        return true;
    }
}
