// Stand-in for the game's one-stack recipe input (net.minecraft.world.item.crafting.SingleRecipeInput), as furnaces and stonecutters take.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
}
