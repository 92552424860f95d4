/*
 * Answers two beehive questions for the market, limited to the beehive and bee nest items.
 * safePlacement accepts a placed block state only when it is exactly the empty-honey state of one
 * of those two blocks. read checks that the harvest loot table can be read as an interaction. If
 * it can, read reports the hive as supported but adds no conversion rules, so harvest output never
 * becomes a market conversion here.
 */
package de.raldaro.kingdom;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

public final class NativeMarketBeehiveRules {
    private NativeMarketBeehiveRules() {
    }

    /**
     * The item must be exactly BlockItem holding exactly BeehiveBlock and be one of the two known
     * blocks; a failed registry lookup throws and is answered with false.
     */
    static boolean safePlacement(Identifier item, BlockItemStateProperties state) {
        try {
            if (item == null
                || state == null
                || !List.of(
                    Identifier.withDefaultNamespace("beehive"),
                    Identifier.withDefaultNamespace("bee_nest")
                ).contains(item)) return false;
            var source = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            if (source.getClass() != BlockItem.class) return false;
            var block = ((BlockItem) source).getBlock();
            if (block.getClass() != BeehiveBlock.class
                || (block != Blocks.BEEHIVE && block != Blocks.BEE_NEST)) return false;
            // Only the single property honey_level with the string value 0 passes; a state that
            // carries another property as well, or honey_level 5, is refused.
            return state.properties().size() == 1
                && state.properties().containsKey("honey_level")
                && "0".equals(state.properties().get("honey_level"));
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    public static NativeMarketRecipeRules.Reading read(Identifier hive, HolderLookup.Provider lookup) {
        try {
            if (hive == null
                || !List.of(
                    Identifier.withDefaultNamespace("beehive"),
                    Identifier.withDefaultNamespace("bee_nest")
                ).contains(hive)
                || lookup == null) return unknown();
            var table = lookup.lookupOrThrow(Registries.LOOT_TABLE)
                .get(BuiltInLootTables.HARVEST_BEEHIVE);
            if (table.isEmpty()) return unknown();
            // The harvest table is read as an interaction, and the reading must be supported
            // before the hive is accepted.
            var harvest = NativeMarketDropRules.readInteraction(hive, table.get().value(), lookup);
            if (!harvest.supported()) return unknown();
            // The harvest reading only gates the result; its rules are discarded.
            return new NativeMarketRecipeRules.Reading(true, List.of());
        } catch (RuntimeException unproved) {
            // Any runtime failure, such as a missing loot registry, gives the unsupported reading.
            return unknown();
        }
    }

    private static NativeMarketRecipeRules.Reading unknown() {
        return new NativeMarketRecipeRules.Reading(false, List.of());
    }
}
