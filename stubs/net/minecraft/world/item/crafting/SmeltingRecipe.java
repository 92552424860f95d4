// Stand-in for the game's furnace recipe (net.minecraft.world.item.crafting.SmeltingRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class SmeltingRecipe extends SingleItemRecipe {
    public SmeltingRecipe(Ingredient input, ItemStackTemplate result) {
        super(input, result);
    }
}
