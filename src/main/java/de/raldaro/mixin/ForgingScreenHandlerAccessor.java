/*
 * Mixin accessor that exposes the inputSlots container of any ItemCombinerMenu to other code.
 */
package de.raldaro.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the input slots of item-combining menus. */
@Mixin(ItemCombinerMenu.class)
public interface ForgingScreenHandlerAccessor {
    @Accessor("inputSlots")
    Container villageQuest$getInput();
}
