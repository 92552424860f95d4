// Stand-in for the game's campfire recipe (net.minecraft.world.item.crafting.CampfireCookingRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class CampfireCookingRecipe extends SingleItemRecipe {
    public CampfireCookingRecipe(Ingredient input, ItemStackTemplate result) {
        super(input, result);
    }
}
