// Stand-in for the game's smithing recipe that trims armour (net.minecraft.world.item.crafting.SmithingTrimRecipe).
package net.minecraft.world.item.crafting;

public record SmithingTrimRecipe() implements Recipe<CraftingInput> {
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
