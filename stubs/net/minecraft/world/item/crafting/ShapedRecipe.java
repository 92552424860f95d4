// Stand-in for the game's shaped crafting recipe (net.minecraft.world.item.crafting.ShapedRecipe): a pattern of keyed ingredients and a result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public class ShapedRecipe implements Recipe<CraftingInput> {
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStackTemplate result;
    private final PlacementInfo placementInfo;

    /** Rows of one-character keys (space for an empty cell), as in data packs. */
    public ShapedRecipe(List<String> pattern, Map<String, Ingredient> key, ItemStackTemplate result) {
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        List<Ingredient> cells = new ArrayList<>();
        // Unlike the game, which rejects them, rows of unequal width and keys the pattern never
        // uses are accepted here.
        for (String row : pattern) {
            for (char cell : row.toCharArray()) {
                if (cell == ' ') {
                    continue;
                }
                Ingredient ingredient = key.get(String.valueOf(cell));
                if (ingredient == null) {
                    throw new IllegalArgumentException("Pattern uses undefined key '" + cell + "'");
                }
                cells.add(ingredient);
            }
        }
        this.placementInfo = PlacementInfo.create(cells);
    }

    List<String> pattern() {
        return pattern;
    }

    Map<String, Ingredient> key() {
        return key;
    }

    ItemStackTemplate result() {
        return result;
    }

    @Override
    public PlacementInfo placementInfo() {
        return placementInfo;
    }

    /** The result; it does not depend on the grid. */
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }
}
