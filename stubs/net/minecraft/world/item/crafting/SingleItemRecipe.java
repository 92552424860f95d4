// Stand-in for the game's one-ingredient recipes (net.minecraft.world.item.crafting.SingleItemRecipe): cooking and stonecutting.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public abstract class SingleItemRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStackTemplate result;

    protected SingleItemRecipe(Ingredient input, ItemStackTemplate result) {
        this.input = input;
        this.result = result;
    }

    Ingredient input() {
        return input;
    }

    ItemStackTemplate result() {
        return result;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    /** The result; it does not depend on the input stack. */
    public ItemStack assemble(SingleRecipeInput input) {
        return result.create();
    }
}
