// Stand-in for the game's recipe that dyes an item (net.minecraft.world.item.crafting.DyeRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record DyeRecipe(Ingredient target, Ingredient dye, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
