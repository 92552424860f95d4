// Stand-in for the game's recipe placement info (net.minecraft.world.item.crafting.PlacementInfo): the ingredients a recipe needs, one per slot.
package net.minecraft.world.item.crafting;

import java.util.List;

public final class PlacementInfo {
    /** For recipes whose inputs cannot be listed (special recipes). */
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of());

    private final List<Ingredient> ingredients;

    private PlacementInfo(List<Ingredient> ingredients) {
        this.ingredients = List.copyOf(ingredients);
    }

    public static PlacementInfo create(Ingredient ingredient) {
        return create(List.of(ingredient));
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return ingredients.isEmpty() ? NOT_PLACEABLE : new PlacementInfo(ingredients);
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public boolean isImpossibleToPlace() {
        return this == NOT_PLACEABLE;
    }
}
