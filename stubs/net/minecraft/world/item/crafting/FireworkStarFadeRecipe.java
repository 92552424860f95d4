// Stand-in for the game's recipe that adds a fade colour to a firework star (net.minecraft.world.item.crafting.FireworkStarFadeRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record FireworkStarFadeRecipe(Ingredient target, Ingredient dye, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
