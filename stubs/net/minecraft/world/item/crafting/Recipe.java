// Stand-in for the game's recipe (net.minecraft.world.item.crafting.Recipe): host data, with the slots it fills and its data-pack encoding.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

public interface Recipe<T extends RecipeInput> {
    /** {"type": "minecraft:<recipe type>", ...the type's fields}, as in data packs. */
    Codec<Recipe<?>> DIRECT_CODEC = RecipeCodecs.DIRECT;

    /** The ingredients, one per slot; NOT_PLACEABLE for recipes whose inputs cannot be listed. */
    PlacementInfo placementInfo();
}
