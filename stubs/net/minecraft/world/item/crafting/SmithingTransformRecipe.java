// Stand-in for the game's smithing upgrade recipe (net.minecraft.world.item.crafting.SmithingTransformRecipe): optional template, base, optional addition and a result.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.item.ItemStackTemplate;

public record SmithingTransformRecipe(Optional<Ingredient> templateIngredient, Ingredient baseIngredient,
        Optional<Ingredient> additionIngredient, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
