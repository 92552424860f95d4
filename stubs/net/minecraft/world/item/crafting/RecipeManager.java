// Stand-in for the game's recipe set of a server (net.minecraft.world.item.crafting.RecipeManager): host data, empty unless a test or run puts recipes in.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public class RecipeManager {
    private List<RecipeHolder<?>> recipes = List.of();

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return recipes.stream().filter(recipe -> recipe.id().equals(key)).findFirst();
    }

    /** Host data: sets the recipes (the game does this when data packs load). */
    public void replaceRecipes(Collection<RecipeHolder<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }
}
