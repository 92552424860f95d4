// Stand-in for the game's stonecutter recipe (net.minecraft.world.item.crafting.StonecutterRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class StonecutterRecipe extends SingleItemRecipe {
    public StonecutterRecipe(Ingredient input, ItemStackTemplate result) {
        super(input, result);
    }
}
