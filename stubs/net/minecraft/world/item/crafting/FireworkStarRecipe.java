// Stand-in for the game's firework star recipe (net.minecraft.world.item.crafting.FireworkStarRecipe).
package net.minecraft.world.item.crafting;

import java.util.Map;

import net.minecraft.world.item.ItemStackTemplate;

public record FireworkStarRecipe(Map<String, Ingredient> shapes, Ingredient fuel, Ingredient dye, Ingredient trail,
        Ingredient twinkle, ItemStackTemplate result) implements Recipe<CraftingInput> {
    public FireworkStarRecipe {
        shapes = Map.copyOf(shapes);
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
