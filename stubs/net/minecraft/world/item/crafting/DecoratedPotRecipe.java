// Stand-in for the game's decorated pot recipe (net.minecraft.world.item.crafting.DecoratedPotRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record DecoratedPotRecipe(Ingredient back, Ingredient front, Ingredient left, Ingredient right,
        ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
