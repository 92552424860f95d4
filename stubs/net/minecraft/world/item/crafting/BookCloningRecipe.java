// Stand-in for the game's recipe that copies a written book (net.minecraft.world.item.crafting.BookCloningRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record BookCloningRecipe(Ingredient source, Ingredient material, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
