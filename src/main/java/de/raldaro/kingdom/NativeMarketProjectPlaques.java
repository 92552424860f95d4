/*
 * Recognises six fixed plaque identifiers in the "village-quest" namespace and checks that the
 * item registered under such an id is a plain BlockItem placing a WallPlaqueBlock. That block's
 * loot table must sit at the same namespace under "blocks/" plus the id path. registered adds a
 * registry lookup and requires the block's own key to equal the id. consumption accepts such a
 * plaque only when its prototype stacks to exactly one and has no consumable or use-remainder
 * component; even then it returns a supported reading with no conversion rules.
 */
package de.raldaro.kingdom;

import de.raldaro.content.block.WallPlaqueBlock;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

final class NativeMarketProjectPlaques {
    private static final Set<String> NAMES = Set.of(
            "apiary_charter_plaque",
            "village_ledger_plaque",
            "forge_charter_plaque",
            "market_charter_plaque",
            "pasture_charter_plaque",
            "watch_bell_reliquary"
    );

    private NativeMarketProjectPlaques() {}

    static boolean id(Identifier id) {
        return id != null && id.getNamespace().equals("village-quest") && NAMES.contains(id.getPath());
    }

    private static boolean identity(Identifier id, Item source) {
        // Exact class comparison rejects every BlockItem subclass, not just unrelated item types.
        if (!id(id) || source == null || source.getClass() != BlockItem.class) return false;
        Block block = ((BlockItem) source).getBlock();
        // Example: for village-quest:forge_charter_plaque the loot table key must be
        // village-quest:blocks/forge_charter_plaque; a block with no loot table yields an empty
        // Optional and fails.
        return block != null
                && block.getClass() == WallPlaqueBlock.class
                && block.getLootTable().filter(key -> key.identifier().equals(id.withPath(path -> "blocks/" + path))).isPresent();
    }

    static boolean registered(Identifier id) {
        if (!id(id) || !BuiltInRegistries.ITEM.containsKey(id)) return false;
        // orElseThrow cannot fire here because containsKey was checked first.
        Item source = BuiltInRegistries.ITEM.get(id).orElseThrow().value();
        // The cast succeeds because identity has already required the exact BlockItem class.
        return identity(id, source) && id.equals(BuiltInRegistries.BLOCK.getKey(((BlockItem) source).getBlock()));
    }

    static NativeMarketRecipeRules.Reading consumption(Identifier id, Item source, DataComponentMap prototype) {
        // A prototype with no stack-size component gives null, which does not equal 1 and is
        // rejected like any other size.
        if (!identity(id, source) || prototype == null
                || !Integer.valueOf(1).equals(prototype.get(DataComponents.MAX_STACK_SIZE))
                || prototype.has(DataComponents.CONSUMABLE)
                || prototype.has(DataComponents.USE_REMAINDER)) {
            return new NativeMarketRecipeRules.Reading(false, List.of());
        }
        return new NativeMarketRecipeRules.Reading(true, List.of());
    }
}
