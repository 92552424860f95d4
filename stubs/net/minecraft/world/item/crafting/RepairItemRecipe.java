// Stand-in for the game's recipe that merges two damaged items (net.minecraft.world.item.crafting.RepairItemRecipe).
package net.minecraft.world.item.crafting;

public record RepairItemRecipe() implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
