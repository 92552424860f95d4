// Stand-in for the game's mule (net.minecraft.world.entity.animal.equine.Mule); riding and chests are not kept here.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Mule extends Animal {
    public Mule(EntityType<? extends Mule> type, Level level) {
        super(type, level);
    }

    /** A chested horse's defaults (the game's are on its chested-horse base class); plain: no jump strength. */
    public static AttributeSupplier.Builder createBaseChestedHorseAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.175);
    }

    /** Horse food among the stand-in's items: wheat and hay. */
    @Override
    public boolean isFood(ItemStack stack) {
        // The game's horse food tag holds more items, such as apples and sugar.
        return stack.is(Items.WHEAT) || stack.is(Items.HAY_BLOCK);
    }
}
