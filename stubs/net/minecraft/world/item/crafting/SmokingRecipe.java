// Stand-in for the game's smoker recipe (net.minecraft.world.item.crafting.SmokingRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class SmokingRecipe extends SingleItemRecipe {
    public SmokingRecipe(Ingredient input, ItemStackTemplate result) {
        super(input, result);
    }
}
