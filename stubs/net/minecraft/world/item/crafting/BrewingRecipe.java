// Stand-in for the game's brewing stand recipe (net.minecraft.world.item.crafting.BrewingRecipe): a bottle input, a reagent and the brewed result.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStackTemplate;

public class BrewingRecipe implements Recipe<CraftingInput> {
    private final Part input;
    private final Part reagent;
    private final ItemStackTemplate output;

    public BrewingRecipe(Ingredient input, Ingredient reagent, ItemStackTemplate output) {
        this.input = new Part(input);
        this.reagent = new Part(reagent);
        this.output = output;
    }

    public Part getInput() {
        return input;
    }

    public Part getReagent() {
        return reagent;
    }

    public ItemStackTemplate getOutput() {
        return output;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    /** One slot of the brewing stand. */
    public record Part(Ingredient ingredient) {
    }
}
