/*
 * Builds drop conversions for slab items whose item class is exactly BlockItem and whose block is
 * exactly SlabBlock or WeatheringCopperSlabBlock. The loot table is encoded to JSON, or taken as
 * JSON, and read by NativeMarketDropRules.readAtState at every SlabType value, each both dry and
 * waterlogged. In a double-slab state the input is two of the item. One unsupported state or any
 * exception makes the whole reading unsupported.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WeatheringCopperSlabBlock;
import net.minecraft.world.level.storage.loot.LootTable;

/// Reads slab drops only for exact native slab classes, querying the loot table at every slab type
/// with and without water; a double slab consumes two of the item.
final class NativeMarketSlabRules {
    private NativeMarketSlabRules() {}

    static boolean member(Block block) {
        // Exact class equality rejects subclasses; null also gives false.
        return block != null && (block.getClass() == SlabBlock.class
                || block.getClass() == WeatheringCopperSlabBlock.class);
    }

    static NativeMarketRecipeRules.Reading read(
            Identifier item, LootTable table, HolderLookup.Provider lookup
    ) {
        // A null table, a LootTable subclass or a missing lookup is not encoded at all.
        if (table == null || table.getClass() != LootTable.class || lookup == null) return unknown();
        try {
            return read(item, LootTable.DIRECT_CODEC
                    .encodeStart(RegistryOps.create(JsonOps.INSTANCE, lookup), table)
                    .getOrThrow());
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    static NativeMarketRecipeRules.Reading read(Identifier item, JsonElement data) {
        try {
            var source = BuiltInRegistries.ITEM.getValue(item);
            // The item must be exactly a BlockItem whose block passes member; any other item is
            // unknown, not an empty rule list.
            if (source.getClass() != BlockItem.class
                    || !member(((BlockItem) source).getBlock())) return unknown();
            Block block = ((BlockItem) source).getBlock();

            var root = new MarketAcquisitionBounds.InputChoice(
                    List.of(new MarketAcquisitionBounds.Goods(item, 1))
            );
            var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
            // The three slab types times two water values give six states, all built from the
            // block's default state.
            for (var type : net.minecraft.world.level.block.state.properties.SlabType.values()) for (var water : List.of(false, true)) {
                var state = block.defaultBlockState()
                        .setValue(SlabBlock.TYPE, type)
                        .setValue(SlabBlock.WATERLOGGED, water);
                var reading = NativeMarketDropRules.readAtState(item, data, state);
                // One unreadable state discards the rules already gathered from the others.
                if (!reading.supported()) return unknown();
                for (var rule : reading.rules()) rules.add(new MarketAcquisitionBounds.RecipeConversion(
                        type == net.minecraft.world.level.block.state.properties.SlabType.DOUBLE ? List.of(root, root) : List.of(root),
                        rule.outputs()
                ));
            }
            // distinct drops conversions that compare equal, such as the same single-input drops
            // read both dry and waterlogged.
            return new NativeMarketRecipeRules.Reading(true, rules.stream().distinct().toList());
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    private static NativeMarketRecipeRules.Reading unknown() {
        return new NativeMarketRecipeRules.Reading(false, List.of());
    }
}
