// Stand-in for the game's shapeless crafting recipe (net.minecraft.world.item.crafting.ShapelessRecipe): ingredients in any order and a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public class ShapelessRecipe implements Recipe<CraftingInput> {
    private final List<Ingredient> ingredients;
    private final ItemStackTemplate result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStackTemplate result) {
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    List<Ingredient> ingredients() {
        return ingredients;
    }

    ItemStackTemplate result() {
        return result;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    /** The result; it does not depend on the grid. */
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }
}
