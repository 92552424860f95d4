// Stand-in for the game's recipe that copies a banner's pattern (net.minecraft.world.item.crafting.BannerDuplicateRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record BannerDuplicateRecipe(Ingredient banner, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
