// Stand-in for the game's blast furnace recipe (net.minecraft.world.item.crafting.BlastingRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class BlastingRecipe extends SingleItemRecipe {
    public BlastingRecipe(Ingredient input, ItemStackTemplate result) {
        super(input, result);
    }
}
