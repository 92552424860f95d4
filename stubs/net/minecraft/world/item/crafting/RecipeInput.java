// Stand-in for the game's recipe input (net.minecraft.world.item.crafting.RecipeInput): the stacks a recipe is applied to.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
