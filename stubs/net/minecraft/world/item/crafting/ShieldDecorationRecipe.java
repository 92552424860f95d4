// Stand-in for the game's recipe that puts a banner on a shield (net.minecraft.world.item.crafting.ShieldDecorationRecipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public record ShieldDecorationRecipe(Ingredient banner, Ingredient target, ItemStackTemplate result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
