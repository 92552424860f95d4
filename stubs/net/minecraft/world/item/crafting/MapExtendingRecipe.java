// Stand-in for the game's recipe that zooms out a map (net.minecraft.world.item.crafting.MapExtendingRecipe).
package net.minecraft.world.item.crafting;

public record MapExtendingRecipe(Ingredient map, Ingredient material, TransmuteResult result) implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
