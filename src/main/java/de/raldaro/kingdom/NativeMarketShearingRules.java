/*
 * Turns the shearing loot tables into market conversions: each table is encoded to JSON, checked
 * to be a shearing-context table, and has its explicit loot table references followed before its
 * own drops are read. A reference is resolved by a recursive call to table, then blanked to an
 * empty entry so that NativeMarketDropRules.read, given a copy relabelled as block context, sees
 * only direct drops. All tables reached share one output set, one Budget, and a path set that
 * holds only the current chain of tables. Any RuntimeException turns the whole result into an
 * unsupported, empty reading.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/// Collects the possible outputs of the vanilla shearing loot tables, following explicit loot table
/// references, and rejects foreign table classes, cycles and unbounded reference chains.
final class NativeMarketShearingRules {
    private NativeMarketShearingRules() {
    }

    static NativeMarketRecipeRules.Reading read(Identifier item, HolderLookup.Provider lookup) {
        return read(item, lookup, List.of(BuiltInLootTables.SHEAR_SHEEP,
                BuiltInLootTables.SHEAR_MOOSHROOM,
                BuiltInLootTables.SHEAR_SNOW_GOLEM,
                BuiltInLootTables.BOGGED_SHEAR));
    }

    static NativeMarketRecipeRules.Reading read(
            Identifier item, HolderLookup.Provider lookup, List<ResourceKey<LootTable>> roots
    ) {
        try {
            // A LinkedHashSet keeps first-seen order, so an output found under several roots or
            // tables gives only one rule.
            var outputs = new LinkedHashSet<Identifier>();
            var budget = new Budget();
            // One Budget spans all roots, so 4096 spends is the total for every table walk; each
            // root starts with a fresh path at depth 0.
            for (var root : roots) table(item, root, lookup, outputs, new HashSet<>(), 0, budget);
            var input = new MarketAcquisitionBounds.InputChoice(
                    List.of(new MarketAcquisitionBounds.Goods(item, 1))
            );
            // Each output becomes its own rule, which consumes one item and gives that item back
            // with one unit of the output.
            var rules = outputs.stream().map(output -> new MarketAcquisitionBounds.RecipeConversion(
                    List.of(input),
                    List.of(new MarketAcquisitionBounds.Goods(item, 1), new MarketAcquisitionBounds.Goods(output, 1))
            )).toList();
            return new NativeMarketRecipeRules.Reading(true, rules);
        } catch (RuntimeException invalid) {
            return new NativeMarketRecipeRules.Reading(false, List.of());
        }
    }

    private static void table(
            Identifier item, ResourceKey<LootTable> key, HolderLookup.Provider lookup,
            Set<Identifier> outputs, Set<ResourceKey<LootTable>> path, int depth, Budget budget
    ) {
        // Budget is spent before the cycle check, so every visit counts, including a rejected one.
        budget.spend(depth);
        // Path holds only the current chain and is cleared in finally, so two sibling references
        // to the same table are allowed, but a table that reaches itself throws.
        if (!path.add(key)) throw new IllegalArgumentException("Cyclic shearing loot");
        try {
            var registry = lookup.lookupOrThrow(Registries.LOOT_TABLE);
            var table = registry.get(key).orElseThrow().value();
            // The class must match LootTable exactly, so subclasses are rejected.
            if (table.getClass() != LootTable.class) throw new IllegalArgumentException("Foreign shearing loot");
            if (table == LootTable.EMPTY) return;
            var data = LootTable.DIRECT_CODEC
                    .encodeStart(RegistryOps.create(JsonOps.INSTANCE, lookup), table)
                    .getOrThrow()
                    .getAsJsonObject();
            if (!data.has("type") || !data.get("type").getAsString().equals("minecraft:shearing")) {
                throw new IllegalArgumentException("Wrong shearing context");
            }
            // References are rewritten on this copy, and the copy is what gets relabelled and
            // read.
            var bounded = data.deepCopy();
            if (bounded.has("pools")) for (var pool : bounded.getAsJsonArray("pools")) {
                for (var entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    references(item, entry.getAsJsonObject(), lookup, outputs, path, depth + 1, budget);
                }
            }
            // The block context lets NativeMarketDropRules read the table; by now each reference
            // entry has become an empty entry.
            bounded.addProperty("type", "minecraft:block");
            var reading = NativeMarketDropRules.read(item, bounded);
            if (!reading.supported()) throw new IllegalArgumentException("Unproved shearing metadata");
            for (var rule : reading.rules()) rule.outputs().forEach(goods -> outputs.add(goods.item()));
            // The set is shared, so this cap of 256 covers outputs from every table visited so
            // far.
            if (outputs.size() > 256) throw new IllegalArgumentException("Too many shearing outputs");
        } finally {
            path.remove(key);
        }
    }

    private static void references(
            Identifier item, JsonObject entry, HolderLookup.Provider lookup,
            Set<Identifier> outputs, Set<ResourceKey<LootTable>> path, int depth, Budget budget
    ) {
        budget.spend(depth);
        // An entry without "type" throws a NullPointerException, which read turns into an
        // unsupported result.
        if (entry.get("type").getAsString().equals("minecraft:loot_table")) {
            // Only these keys are accepted, and "value" must be a string ID, so an inline table
            // object is rejected.
            if (entry.keySet().stream().anyMatch(key -> !Set.of(
                    "type", "value", "modifier", "condition", "weight", "quality"
            ).contains(key)) || !entry.has("value") || !entry.get("value").isJsonPrimitive()
                    || !entry.get("value").getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Unproved inline/reference metadata");
            }
            var id = Identifier.parse(entry.get("value").getAsString());
            // Each reference costs two depth levels: root table at 0, entry at 1, referenced table
            // at 2. A table at depth 16 that has any entry therefore fails at 17.
            table(item, ResourceKey.create(Registries.LOOT_TABLE, id), lookup, outputs, path, depth + 1, budget);
            // The referenced outputs are already merged, so the entry becomes empty and the block
            // read does not count them again.
            entry.remove("value");
            entry.addProperty("type", "minecraft:empty");
        } else if (entry.has("children")) for (var child : entry.getAsJsonArray("children")) {
            references(item, child.getAsJsonObject(), lookup, outputs, path, depth + 1, budget);
        }
    }

    private static final class Budget {
        int remaining = 4096;

        void spend(int depth) {
            // Because of the pre-decrement, 4096 spends succeed and the 4097th throws.
            if (depth > 16 || --remaining < 0) {
                throw new IllegalArgumentException("Unbounded shearing references");
            }
        }
    }
}
