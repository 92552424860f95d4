// Stand-in for the game's recipe that changes an item's kind and keeps its data (net.minecraft.world.item.crafting.TransmuteRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.advancements.predicates.MinMaxBounds;

public record TransmuteRecipe(Ingredient input, Ingredient material, MinMaxBounds.Ints materialCount,
        TransmuteResult result, boolean addMaterialCountToResult) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
