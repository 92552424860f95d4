// Stand-in for the game's recipe book of a player (net.minecraft.stats.ServerRecipeBook): the recipes unlocked, kept for the session.
package net.minecraft.stats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();

    public void addRecipes(Collection<RecipeHolder<?>> recipes) {
        for (RecipeHolder<?> recipe : recipes) {
            known.add(recipe.id());
        }
    }

    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }
}
