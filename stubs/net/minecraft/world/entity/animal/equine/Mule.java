// Stand-in for the game's mule (net.minecraft.world.entity.animal.equine.Mule); riding and chests are not kept here.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Mule extends Animal {
    public Mule(EntityType<? extends Mule> type, Level level) {
        super(type, level);
    }

    /** Horse food among the stand-in's items: wheat and hay. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT) || stack.is(Items.HAY_BLOCK);
    }
}
