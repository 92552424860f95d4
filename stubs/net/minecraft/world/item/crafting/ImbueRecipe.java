// Stand-in for the game's recipe that surrounds an item with eight materials (net.minecraft.world.item.crafting.ImbueRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record ImbueRecipe(Ingredient source, Ingredient material, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
