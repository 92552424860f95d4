// Stand-in for the game's crafting grid input (net.minecraft.world.item.crafting.CraftingInput).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The game trims empty outer rows and columns; this stub keeps the full grid.
 */
public final class CraftingInput implements RecipeInput {
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = List.copyOf(items);
    }

    /** A width x height grid, row by row. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (width * height != items.size()) {
            throw new IllegalArgumentException("Grid " + width + "x" + height + " needs " + width * height + " stacks");
        }
        return new CraftingInput(width, height, items);
    }
}
