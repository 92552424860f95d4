/*
 * Turns a loot table into a bounded list of possible drop outcomes, each recorded as a conversion
 * from one unit of the given item into a list of item stacks, or returns an unknown reading when
 * the table cannot be bounded. The entry points encode a LootTable to JSON through its codec. Some
 * then filter match_block conditions against a block state or strip furnace-smelt modifiers before
 * handing the JSON to read. read walks pools and entries recursively, takes upper bounds of counts
 * through maximum and modifiedCount, and crosses pool outcomes with combine. An unsupported key,
 * entry type, modifier or provider, or a size overflow, throws IllegalArgumentException, and the
 * entry point catches it and returns unknown().
 */
package de.raldaro.kingdom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;

/** Closed loot-table parser that bounds the drops of a block or entity loot table. */
public final class NativeMarketDropRules {
    /**
     * MAX_OUTCOMES caps outcome lists and the width of entries and children arrays at 128;
     * MAX_STACKS caps stacks per outcome, modifiers per list and pools per table at 64.
     */
    private static final int MAX_OUTCOMES = 128, MAX_STACKS = 64;
    /**
     * Marks a count with no proven upper bound; plus keeps it fixed instead of overflowing, and
     * modifiedCount rejects it unless a later modifier brings it back to 4096 or below.
     */
    private static final long UNBOUNDED = Long.MAX_VALUE;

    private NativeMarketDropRules() {}

    /**
     * Applies only match_block predicates determined by the given block state. Unknown predicates
     * are assumed true and keep the conservative over-approximation.
     */
    static NativeMarketRecipeRules.Reading readAtState(
            Identifier blockItem, LootTable lootTable, HolderLookup.Provider registries, BlockState state) {
        // The exact class comparison sends subclasses of LootTable straight to unknown() instead
        // of encoding them.
        if (lootTable == null || lootTable.getClass() != LootTable.class || registries == null) {
            return unknown();
        }
        try {
            // RegistryOps carries the registry lookup so that registry-backed references inside
            // the table can be encoded to JSON.
            RegistryOps<JsonElement> encoder = RegistryOps.create(JsonOps.INSTANCE, registries);
            // getOrThrow raises a RuntimeException when encoding fails, and the catch below turns
            // it into unknown().
            JsonElement encoded = LootTable.DIRECT_CODEC.encodeStart(encoder, lootTable).getOrThrow();
            // Delegates to the JSON overload, which copies and filters the tree before reading it.
            return readAtState(blockItem, encoded, state);
        } catch (RuntimeException malformed) {
            return unknown();
        }
    }

    /** Filters an encoded table by the block state, then reads it. */
    static NativeMarketRecipeRules.Reading readAtState(Identifier blockItem, JsonElement encoded, BlockState state) {
        try {
            // The item must be a BlockItem for the same block as the state; otherwise the state
            // says nothing about this table and the reading is unknown.
            if (state == null || blockItem == null
                    || !(BuiltInRegistries.ITEM.getValue(blockItem) instanceof BlockItem item)
                    || item.getBlock() != state.getBlock()) {
                return unknown();
            }
            // Works on a deep copy because the filter steps below replace arrays in place, and the
            // caller's encoded tree must stay unchanged.
            JsonObject table = encoded.getAsJsonObject().deepCopy();
            // One budget spans the whole filter pass, so pools, modifiers and nested entries
            // together may use at most 4096 steps.
            Budget budget = new Budget();
            filterModifiers(table, state, budget);
            if (table.has("pools")) {
                JsonArray pools = new JsonArray();
                for (JsonElement encodedPool : table.getAsJsonArray("pools")) {
                    // Depth 0 here only charges the budget, since pools are not nested.
                    spend(budget, 0);
                    JsonObject pool = encodedPool.getAsJsonObject();
                    // A pool whose own match_block condition is false for this state can never
                    // roll, so it is left out of the rebuilt pools array.
                    if (falseCondition(pool, state)) continue;
                    filterModifiers(pool, state, budget);
                    JsonArray entries = new JsonArray();
                    for (JsonElement entry : pool.getAsJsonArray("entries")) {
                        // Entries are rebuilt one by one, so a false entry is swapped for an empty
                        // entry in the same position.
                        entries.add(filterEntry(entry.getAsJsonObject(), state, 0, budget));
                    }
                    pool.add("entries", entries);
                    pools.add(pool);
                }
                table.add("pools", pools);
            }
            // The filtered table still carries its other conditions, which read does not evaluate,
            // so everything that survives counts as a possible drop.
            return read(blockItem, table);
        } catch (RuntimeException malformed) {
            return unknown();
        }
    }

    /**
     * Returns the entry with false modifiers removed and its children filtered, or a fresh
     * minecraft:empty entry when the entry's own match_block condition fails. Depth grows by one
     * per level of children, and spend rejects depths over 16.
     */
    private static JsonObject filterEntry(JsonObject entry, BlockState state, int depth, Budget budget) {
        spend(budget, depth);
        if (falseCondition(entry, state)) {
            // An empty entry yields one empty outcome in read, so the rejected branch adds no
            // items while the surrounding structure stays valid.
            JsonObject empty = new JsonObject();
            empty.addProperty("type", "minecraft:empty");
            return empty;
        }
        filterModifiers(entry, state, budget);
        if (entry.has("children")) {
            JsonArray children = new JsonArray();
            for (JsonElement child : entry.getAsJsonArray("children")) {
                children.add(filterEntry(child.getAsJsonObject(), state, depth + 1, budget));
            }
            entry.add("children", children);
        }
        return entry;
    }

    /**
     * Accepts the modifier key as a single object or as an array and writes it back as an array
     * that holds only the modifiers whose condition is not proven false.
     */
    private static void filterModifiers(JsonObject object, BlockState state, Budget budget) {
        if (!object.has("modifier")) return;
        JsonElement encoded = object.get("modifier");
        List<JsonElement> modifiers = encoded.isJsonArray() ? encoded.getAsJsonArray().asList() : List.of(encoded);
        JsonArray filtered = new JsonArray();
        for (JsonElement modifier : modifiers) {
            spend(budget, 0);
            if (!falseCondition(modifier.getAsJsonObject(), state)) filtered.add(modifier);
        }
        object.add("modifier", filtered);
    }

    /**
     * Returns true only when the condition is provably false for this state. That needs a single
     * condition object of type minecraft:match_block, with no keys beyond type, blocks and state,
     * that names a registered block by string. Anything else, including a conditions array or an
     * unregistered block id, counts as possibly true. Example: blocks minecraft:wheat with state
     * age "7" is false for a wheat state of age 3, and not proven false at age 7.
     */
    private static boolean falseCondition(JsonObject object, BlockState state) {
        JsonElement encoded = object.get("condition");
        if (encoded == null || !encoded.isJsonObject()) return false;
        JsonObject condition = encoded.getAsJsonObject();
        if (!condition.has("type") || !condition.get("type").isJsonPrimitive()
                || !condition.get("type").getAsString().equals("minecraft:match_block")
                || condition.keySet().stream().anyMatch(key -> !Set.of("type", "blocks", "state").contains(key))) {
            return false;
        }
        JsonElement blocksValue = condition.get("blocks");
        if (blocksValue == null || !blocksValue.isJsonPrimitive() || !blocksValue.getAsJsonPrimitive().isString()) {
            return false;
        }
        Identifier blockId = Identifier.tryParse(blocksValue.getAsString());
        if (blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId)) return false;
        Block block = BuiltInRegistries.BLOCK.getValue(blockId);
        // A different block can never match, whatever properties are listed.
        if (block != state.getBlock()) return true;
        if (!condition.has("state")) return false;
        if (!condition.get("state").isJsonObject()) return false;
        for (Map.Entry<String, JsonElement> encodedProperty : condition.getAsJsonObject("state").entrySet()) {
            // Property names the block does not define, and values that are not strings, are
            // skipped, so they cannot make the condition false.
            Property<?> property = block.getStateDefinition().getProperty(encodedProperty.getKey());
            if (property == null || !encodedProperty.getValue().isJsonPrimitive()
                    || !encodedProperty.getValue().getAsJsonPrimitive().isString()) {
                continue;
            }
            // A value string the property cannot parse gives an empty Optional and is ignored;
            // only a parsed value that differs from the state's value proves the condition false.
            Optional<?> expected = property.getValue(encodedProperty.getValue().getAsString());
            if (expected.isPresent() && !state.getValue(property).equals(expected.get())) return true;
        }
        return false;
    }

    /**
     * Charges one step and enforces a nesting limit of 16; the exception travels to the entry
     * point's catch, which returns unknown().
     */
    private static void spend(Budget budget, int depth) {
        if (depth > 16 || --budget.remaining < 0) {
            throw new IllegalArgumentException("Unbounded state-filtered loot tree");
        }
    }

    /** Reads a block loot table; only the exact vanilla LootTable class is accepted. */
    public static NativeMarketRecipeRules.Reading read(
            Identifier blockItem, LootTable lootTable, HolderLookup.Provider registries) {
        // Same exact-class and null-registry guard as readAtState.
        if (lootTable == null || lootTable.getClass() != LootTable.class || registries == null) {
            return unknown();
        }
        try {
            RegistryOps<JsonElement> encoder = RegistryOps.create(JsonOps.INSTANCE, registries);
            JsonElement encoded = LootTable.DIRECT_CODEC.encodeStart(encoder, lootTable).getOrThrow();
            return read(blockItem, encoded);
        } catch (RuntimeException malformed) {
            return unknown();
        }
    }

    /** Reads a block-interaction table as if it were a block table. */
    public static NativeMarketRecipeRules.Reading readInteraction(
            Identifier blockItem, LootTable lootTable, HolderLookup.Provider registries) {
        // Interaction tables must carry type minecraft:block_interact; the private overload checks
        // that type before retyping the table as a block table.
        return readInteraction(blockItem, lootTable, registries, "minecraft:block_interact");
    }

    /** Reads a living-entity interaction drop using the same exact final-table guard. */
    static NativeMarketRecipeRules.Reading readEntityInteraction(
            Identifier item, LootTable lootTable, HolderLookup.Provider registries) {
        return readInteraction(item, lootTable, registries, "minecraft:entity_interact");
    }

    /** Reads an entity death table, dropping furnace-smelt modifiers. */
    static NativeMarketRecipeRules.Reading readEntityDeath(
            Identifier item, LootTable lootTable, HolderLookup.Provider registries) {
        // The true flag makes the overload strip furnace-smelt modifiers before reading, so those
        // drops are bounded as the item the entry names.
        return readInteraction(item, lootTable, registries, "minecraft:entity", true);
    }

    private static NativeMarketRecipeRules.Reading readInteraction(
            Identifier blockItem, LootTable lootTable, HolderLookup.Provider registries, String context) {
        return readInteraction(blockItem, lootTable, registries, context, false);
    }

    private static NativeMarketRecipeRules.Reading readInteraction(
            Identifier blockItem,
            LootTable lootTable,
            HolderLookup.Provider registries,
            String context,
            boolean recipeSmelting) {
        if (lootTable == null || lootTable.getClass() != LootTable.class || registries == null) {
            return unknown();
        }
        try {
            // The empty sentinel table is read as having no drops.
            if (lootTable == LootTable.EMPTY) {
                return new NativeMarketRecipeRules.Reading(true, List.of());
            }
            RegistryOps<JsonElement> encoder = RegistryOps.create(JsonOps.INSTANCE, registries);
            JsonElement encoded = LootTable.DIRECT_CODEC.encodeStart(encoder, lootTable).getOrThrow();
            JsonObject table = encoded.getAsJsonObject();
            // A table declared for a different loot context is rejected rather than read under the
            // wrong assumptions; getAsString on a non-primitive type throws and is caught below.
            if (!table.has("type") || !table.get("type").getAsString().equals(context)) {
                return unknown();
            }
            // The copy is retyped to minecraft:block because read accepts only that type, and the
            // encoded original is left as it was.
            JsonObject blockLootTable = table.deepCopy();
            blockLootTable.addProperty("type", "minecraft:block");
            // A fresh budget of 4096 steps bounds the recursive walk through pools, entries and
            // children.
            if (recipeSmelting) smeltThroughCurrentRecipes(blockLootTable, 0, new Budget());
            return read(blockItem, blockLootTable);
        } catch (RuntimeException malformed) {
            return unknown();
        }
    }

    /** Removes furnace-smelt modifiers; supports only boolean input-count modes. */
    private static void smeltThroughCurrentRecipes(JsonObject object, int depth, Budget budget) {
        // Walks the table, its pools, entries and children recursively, with depth counting
        // nesting levels from the table at 0; spend rejects more than 16 levels or more than 4096
        // steps in total.
        spend(budget, depth);
        if (object.has("modifier")) {
            JsonElement encoded = object.get("modifier");
            List<JsonElement> modifiers = encoded.isJsonArray() ? encoded.getAsJsonArray().asList() : List.of(encoded);
            JsonArray retained = new JsonArray();
            for (JsonElement entry : modifiers) {
                spend(budget, depth);
                JsonObject modifier = entry.getAsJsonObject();
                // A modifier without a string type throws here, and the whole reading becomes
                // unknown.
                if (modifier.get("type").getAsString().equals("minecraft:furnace_smelt")) {
                    // Only type, use_input_count and condition are allowed on a smelt modifier;
                    // the modifier is then dropped from the array whether or not it has a
                    // condition.
                    keys(modifier, "type", "use_input_count", "condition");
                    // use_input_count, when present, must be a JSON boolean; any other encoding
                    // throws.
                    if (modifier.has("use_input_count")
                            && (!modifier.get("use_input_count").isJsonPrimitive()
                                    || !modifier.get("use_input_count").getAsJsonPrimitive().isBoolean())) {
                        throw new IllegalArgumentException("Unproved smelt count mode");
                    }
                    continue;
                }
                retained.add(entry);
            }
            // As in filterModifiers, the retained modifiers are written back as an array even if
            // the original was a single object.
            object.add("modifier", retained);
        }
        // Descends only through these three keys, which hold the nested objects.
        for (String key : List.of("pools", "entries", "children")) {
            if (object.has(key)) {
                for (JsonElement value : object.getAsJsonArray(key)) {
                    smeltThroughCurrentRecipes(value.getAsJsonObject(), depth + 1, budget);
                }
            }
        }
    }

    /**
     * Reads an encoded table of type minecraft:block into conversions. tableOutcomes holds every
     * possible drop set, and each pool's outcomes are crossed with it, so two pools with 2 and 3
     * outcomes give 6 table outcomes. Each non-empty outcome becomes one conversion whose single
     * input is one unit of blockItem. A null blockItem or any unsupported element throws and
     * yields unknown().
     */
    public static NativeMarketRecipeRules.Reading read(Identifier blockItem, JsonElement encoded) {
        try {
            // The source goods is built first, so an unaccepted blockItem fails in goods before
            // any table parsing.
            MarketAcquisitionBounds.Goods source = goods(blockItem.toString(), 1);
            JsonObject table = encoded.getAsJsonObject();
            // Any top-level key outside this list makes the reading unknown.
            keys(table, "type", "pools", "modifier", "random_sequence");
            if (!table.has("type") || !table.get("type").getAsString().equals("minecraft:block")) {
                return unknown();
            }
            modify(List.of(), table.get("modifier")); // validates table-level modifiers.

            List<List<MarketAcquisitionBounds.Goods>> tableOutcomes = new ArrayList<>();
            // Starting from one empty outcome lets the first combine reproduce the first pool's
            // outcomes unchanged.
            tableOutcomes.add(List.of());
            if (table.has("pools")) {
                JsonArray pools = table.getAsJsonArray("pools");
                if (pools.size() > MAX_STACKS) return unknown();
                // One budget is shared by all entries across all pools, capping the whole entry
                // tree at 4096 nodes.
                Budget budget = new Budget();
                for (JsonElement encodedPool : pools) {
                    JsonObject pool = encodedPool.getAsJsonObject();
                    // condition and conditions are allowed but not evaluated, so pool conditions
                    // are treated as possibly true.
                    keys(pool, "entries", "rolls", "bonus_rolls", "condition", "conditions", "modifier");
                    // Only tables whose bonus_rolls bound is exactly 0 are read; any positive
                    // bound makes the reading unknown.
                    if (pool.has("bonus_rolls") && maximum(pool.get("bonus_rolls")) != 0) return unknown();
                    // rolls takes its upper bound, at most 4096 from maximum; a missing rolls key
                    // throws there.
                    int rolls = (int) maximum(pool.get("rolls"));
                    List<List<MarketAcquisitionBounds.Goods>> poolEntries = new ArrayList<>();
                    JsonArray entries = pool.getAsJsonArray("entries");
                    if (entries.size() > MAX_OUTCOMES) return unknown();
                    for (JsonElement encodedEntry : entries) {
                        // Each entry adds its own outcomes alongside the others, since a roll
                        // picks one entry; weight and quality are ignored, so every entry counts
                        // as possible.
                        poolEntries.addAll(entry(encodedEntry.getAsJsonObject(), 0, budget));
                    }
                    // A pool with no outcomes or zero rolls still yields one empty outcome, so
                    // combine keeps the other pools' outcomes instead of wiping them out.
                    if (poolEntries.isEmpty() || rolls == 0) poolEntries = new ArrayList<>(List.of(List.of()));
                    bounded(poolEntries);

                    List<List<MarketAcquisitionBounds.Goods>> poolOutcomes = new ArrayList<>();
                    for (List<MarketAcquisitionBounds.Goods> single : poolEntries) {
                        // Pool modifiers apply first, then table modifiers, to each single-entry
                        // outcome.
                        List<MarketAcquisitionBounds.Goods> modified = modify(single, pool.get("modifier"));
                        modified = modify(modified, table.get("modifier"));
                        List<MarketAcquisitionBounds.Goods> rolled = new ArrayList<>();
                        // Each stack is scaled by the maximum roll count. For example, rolls
                        // uniform 1 to 3 with an entry whose set_count bound is 2 gives a stack of
                        // 6. multiplyExact throws on int overflow.
                        if (rolls > 0) {
                            for (MarketAcquisitionBounds.Goods stack : modified) {
                                rolled.add(goods(stack.item().toString(), Math.multiplyExact(stack.quantity(), rolls)));
                            }
                        }
                        // With rolls 0 the outcome is added empty.
                        poolOutcomes.add(rolled);
                    }
                    // Crosses this pool with the earlier pools; combine throws once the product
                    // would exceed 128 outcomes.
                    tableOutcomes = combine(tableOutcomes, poolOutcomes);
                }
            }
            MarketAcquisitionBounds.InputChoice onlyInput = new MarketAcquisitionBounds.InputChoice(List.of(source));
            // Empty outcomes produce no conversion, and distinct merges identical conversions
            // through the equals of RecipeConversion.
            List<MarketAcquisitionBounds.RecipeConversion> conversions = tableOutcomes.stream()
                    .filter(outputs -> !outputs.isEmpty())
                    .map(outputs -> new MarketAcquisitionBounds.RecipeConversion(List.of(onlyInput), outputs))
                    .distinct()
                    .toList();
            return new NativeMarketRecipeRules.Reading(true, conversions);
        } catch (RuntimeException unsupported) {
            return unknown();
        }
    }

    /**
     * Returns the possible outcome lists of one entry, each already passed through the entry's
     * modifiers. empty gives one empty outcome, item gives one stack of quantity 1 before
     * modifiers, alternatives unions the children's outcomes, and group and sequence cross all
     * children. Example: a group of item A and an alternatives of B or C yields [A, B] and [A, C].
     */
    private static List<List<MarketAcquisitionBounds.Goods>> entry(JsonObject entry, int depth, Budget budget) {
        // Same rule as spend, written inline: more than 16 levels or an exhausted shared budget
        // throws.
        if (depth > 16 || --budget.remaining < 0) throw new IllegalArgumentException("Unbounded loot tree");
        // weight, quality and condition are allowed but not read, so every entry is assumed
        // reachable.
        keys(entry, "type", "name", "children", "modifier", "condition", "weight", "quality");
        List<List<MarketAcquisitionBounds.Goods>> outcomes = switch (entry.get("type").getAsString()) {
            case "minecraft:empty" -> List.of(List.of());
            case "minecraft:item" -> List.of(List.of(goods(entry.get("name").getAsString(), 1)));
            case "minecraft:alternatives", "minecraft:group", "minecraft:sequence" -> {
                boolean alternatives = entry.get("type").getAsString().equals("minecraft:alternatives");
                JsonArray children = entry.getAsJsonArray("children");
                if (children.size() > MAX_OUTCOMES) throw new IllegalArgumentException("Wide loot tree");
                List<List<MarketAcquisitionBounds.Goods>> accumulated = new ArrayList<>();
                // Group and sequence start from one empty outcome so the first child's outcomes
                // pass through combine as they are; alternatives start empty and just collect.
                if (!alternatives) accumulated.add(List.of());
                for (JsonElement child : children) {
                    List<List<MarketAcquisitionBounds.Goods>> childOutcomes = entry(child.getAsJsonObject(), depth + 1, budget);
                    if (alternatives) accumulated.addAll(childOutcomes);
                    else accumulated = combine(accumulated, childOutcomes);
                    // Checked after each child, so a wide union fails as soon as it passes 128
                    // rather than after all children.
                    bounded(accumulated);
                }
                yield accumulated;
            }
            // Tag, dynamic and reference entries are rejected.
            default -> throw new IllegalArgumentException("Unknown dynamic/reference/tag entry");
        };
        List<List<MarketAcquisitionBounds.Goods>> modified = new ArrayList<>();
        for (List<MarketAcquisitionBounds.Goods> outcome : outcomes) {
            // Entry modifiers apply to each outcome, and modify drops stacks whose bound is 0.
            modified.add(modify(outcome, entry.get("modifier")));
        }
        bounded(modified);
        return modified;
    }

    /**
     * Applies a modifier object or array to every stack and returns an immutable list; a null
     * modifier returns outputs as they are.
     */
    private static List<MarketAcquisitionBounds.Goods> modify(
            List<MarketAcquisitionBounds.Goods> outputs, JsonElement encoded) {
        if (encoded == null) return outputs;
        List<JsonElement> modifiers = encoded.isJsonArray() ? encoded.getAsJsonArray().asList() : List.of(encoded);
        if (modifiers.size() > MAX_STACKS) throw new IllegalArgumentException("Too many loot modifiers");
        // Running the chain once from 1 throws on any unsupported modifier even when outputs is
        // empty, so an invalid modifier cannot pass just because no stack reached it.
        modifiedCount(1, modifiers); // validates the modifiers even when there are no stacks.
        List<MarketAcquisitionBounds.Goods> modified = new ArrayList<>();
        for (MarketAcquisitionBounds.Goods goods : outputs) {
            // The bound stays within 4096 because modifiedCount throws above that, so the int cast
            // below cannot overflow.
            long quantity = modifiedCount(goods.quantity(), modifiers);
            // A stack whose upper bound is 0 cannot drop and is left out.
            if (quantity > 0) modified.add(goods(goods.item().toString(), (int) quantity));
        }
        if (modified.size() > MAX_STACKS) throw new IllegalArgumentException("Unbounded output stacks");
        return List.copyOf(modified);
    }

    /**
     * Folds the modifier chain over an upper bound on the stack count, each case computing next
     * from count. A modifier with a condition may or may not apply, so the larger of before and
     * after is kept; an unconditional one replaces the count. Example: count 1 and set_count
     * uniform 2 to 5 give 5; a conditional limit_count of 3 then keeps max(5, 3) = 5.
     */
    private static long modifiedCount(long current, List<JsonElement> modifiers) {
        long count = current;
        for (JsonElement encoded : modifiers) {
            JsonObject modifier = encoded.getAsJsonObject();
            long next = count;
            switch (modifier.get("type").getAsString()) {
                case "minecraft:set_count" -> {
                    keys(modifier, "type", "count", "add", "condition");
                    // With add true the bound grows by the count value; otherwise the count value
                    // replaces it.
                    long value = maximum(modifier.get("count"));
                    next = modifier.has("add") && modifier.get("add").getAsBoolean()
                            ? plus(count, value) : value;
                }
                case "minecraft:limit_count" -> {
                    keys(modifier, "type", "limit", "condition");
                    JsonElement limit = modifier.get("limit");
                    if (limit.isJsonPrimitive()) {
                        // A plain number limit sets the bound to that value.
                        next = maximum(limit);
                    } else {
                        JsonObject range = limit.getAsJsonObject();
                        keys(range, "min", "max");
                        // A missing min defaults to 0 and a missing max to UNBOUNDED; the count is
                        // clamped into the range, so count 10 with min 2 and max 6 gives 6.
                        long min = range.has("min") ? maximum(range.get("min")) : 0;
                        long max = range.has("max") ? maximum(range.get("max")) : UNBOUNDED;
                        if (min > max) throw new IllegalArgumentException("Invalid count limits");
                        next = Math.max(min, Math.min(count, max));
                    }
                }
                case "minecraft:apply_bonus" -> {
                    keys(modifier, "type", "enchantment", "formula", "parameters", "condition");
                    // Only these three formulas are accepted, and their result is treated as
                    // unbounded; a later limit_count must bring the count back to 4096 or below,
                    // or the final check throws.
                    if (!Set.of("minecraft:ore_drops", "minecraft:uniform_bonus_count",
                            "minecraft:binomial_with_bonus_count").contains(modifier.get("formula").getAsString())) {
                        throw new IllegalArgumentException("Unknown bonus formula");
                    }
                    next = UNBOUNDED;
                }
                case "minecraft:enchanted_count_increase" -> {
                    keys(modifier, "type", "enchantment", "count", "limit", "condition");
                    // The enchantment must be a string that parses as an Identifier; its level is
                    // never looked up.
                    if (!modifier.has("enchantment") || !modifier.get("enchantment").isJsonPrimitive()
                            || !modifier.get("enchantment").getAsJsonPrimitive().isString()
                            || Identifier.tryParse(modifier.get("enchantment").getAsString()) == null) {
                        throw new IllegalArgumentException("Missing/unproved count enchantment");
                    }
                    // Level expressions are context-dependent; 255 levels is only an upper proof.
                    next = plus(count, Math.multiplyExact(255L, maximum(modifier.get("count"))));
                    // The bound is count plus 255 times the count provider's maximum, so 1 plus
                    // 255 times 1 gives 256. A positive limit then clamps it: limit 4 gives max(1,
                    // min(256, 4)) = 4, while a limit of 0 leaves 256.
                    if (modifier.has("limit")) {
                        long limit = maximum(modifier.get("limit"));
                        if (limit > 0) next = Math.max(count, Math.min(next, limit));
                    }
                }
                // Only the keys are checked, and next stays equal to count.
                case "minecraft:explosion_decay" -> keys(
                        modifier,
                        "type",
                        "condition");
                case "minecraft:copy_state" -> {
                    keys(modifier, "type", "block", "properties", "condition");
                    // copy_state is accepted only with an explicit block and a properties array.
                    if (!modifier.has("block") || !modifier.has("properties")
                            || !modifier.get("properties").isJsonArray()) {
                        throw new IllegalArgumentException("Unproven copied placement state");
                    }
                    Identifier copiedId = Identifier.tryParse(modifier.get("block").getAsString());
                    // The block passes when NativeMarketGolemStatueRules.member accepts it, or
                    // when it is beehive or bee_nest; each case then allows a single property
                    // name, such as honey_level for bee_nest.
                    boolean copperMember = copiedId != null
                            && BuiltInRegistries.BLOCK.containsKey(copiedId)
                            && NativeMarketGolemStatueRules.member(
                                    BuiltInRegistries.BLOCK.getValue(copiedId));
                    if (!copperMember && !Set.of("minecraft:beehive", "minecraft:bee_nest")
                            .contains(modifier.get("block").getAsString())) {
                        throw new IllegalArgumentException("Unproven copied placement state");
                    }
                    for (JsonElement property : modifier.getAsJsonArray("properties")) {
                        if (!property.isJsonPrimitive() || !property.getAsString().equals(
                                copperMember ? "copper_golem_pose" : "honey_level")) {
                            throw new IllegalArgumentException("Unproven copied placement property");
                        }
                    }
                }
                // Only the keys and the include list are checked, so the count is left unchanged
                // as long as include names only listed components.
                case "minecraft:copy_components" -> {
                    keys(modifier, "type", "source", "include", "condition");
                    // Without include there is no list to check against, so the modifier throws.
                    if (!modifier.has("include")) throw new IllegalArgumentException("Unbounded copied components");
                    for (JsonElement component : modifier.getAsJsonArray("include")) {
                        if (!Set.of(
                                "minecraft:custom_name",
                                "minecraft:bees",
                                "minecraft:item_name",
                                "minecraft:tooltip_display",
                                "minecraft:banner_patterns",
                                "minecraft:rarity",
                                "minecraft:profile",
                                "minecraft:note_block_sound")
                                .contains(component.getAsString())) {
                            throw new IllegalArgumentException("Unknown copied payload");
                        }
                    }
                }
                default -> throw new IllegalArgumentException("Unknown loot modifier");
            }
            count = modifier.has("condition") ? Math.max(count, next) : next;
        }
        // Checked after the whole chain, so an unbounded value in the middle passes if a later
        // modifier clamps it.
        if (count > 4096) throw new IllegalArgumentException("Unbounded output count");
        return count;
    }

    /**
     * Only the left operand is checked: once the bound is UNBOUNDED it stays so, and any other sum
     * throws on long overflow through addExact.
     */
    private static long plus(long left, long right) {
        return left == UNBOUNDED ? UNBOUNDED : Math.addExact(left, right);
    }

    /**
     * Any key not listed throws, which makes the whole reading unknown; listed keys are not
     * required to be present.
     */
    private static void keys(JsonObject object, String... allowed) {
        Set<String> legal = Set.of(allowed);
        if (object.keySet().stream().anyMatch(key -> !legal.contains(key))) {
            throw new IllegalArgumentException("Unknown loot metadata");
        }
    }

    /**
     * Identifier.parse throws on a malformed string. The id passes if
     * NativeMarketProjectPlaques.id accepts it, or if it is in the minecraft namespace, is not air
     * and is a registered item.
     */
    private static MarketAcquisitionBounds.Goods goods(String id, int quantity) {
        Identifier identifier = Identifier.parse(id);
        if (!NativeMarketProjectPlaques.id(identifier)
                && (!identifier.getNamespace().equals("minecraft")
                        || identifier.getPath().equals("air")
                        || !BuiltInRegistries.ITEM.containsKey(identifier))) {
            throw new IllegalArgumentException("Unknown loot item");
        }
        return new MarketAcquisitionBounds.Goods(identifier, quantity);
    }

    /**
     * Upper bound of a count provider, starting at nesting depth 0.
     */
    private static long maximum(JsonElement encoded) {
        return maximum(encoded, 0);
    }

    /**
     * Returns the largest value a number provider can produce, as a long from 0 to 4096. A plain
     * number is rounded up, so 2.5 gives 3. constant unwraps its value, uniform returns max after
     * checking min is not above max, and binomial returns n after checking that p lies in 0 to 1,
     * so uniform 1 to 4 gives 4 and binomial n 3 p 0.5 gives 3. Other provider types and nesting
     * past 16 throw.
     */
    private static long maximum(JsonElement encoded, int depth) {
        if (encoded == null || depth > 16) {
            throw new IllegalArgumentException("Missing/unbounded count provider");
        }
        if (encoded.isJsonPrimitive() && encoded.getAsJsonPrimitive().isNumber()) {
            double value = encoded.getAsDouble();
            if (!Double.isFinite(value) || value < 0 || value > 4096) {
                throw new IllegalArgumentException("Invalid count bound");
            }
            return (long) Math.ceil(value);
        }
        JsonObject provider = encoded.getAsJsonObject();
        return switch (provider.get("type").getAsString()) {
            case "minecraft:constant" -> {
                keys(provider, "type", "value");
                yield maximum(provider.get("value"), depth + 1);
            }
            case "minecraft:uniform" -> {
                keys(provider, "type", "min", "max");
                long min = maximum(provider.get("min"), depth + 1);
                long max = maximum(provider.get("max"), depth + 1);
                if (min > max) throw new IllegalArgumentException("Invalid uniform bound");
                yield max;
            }
            case "minecraft:binomial" -> {
                keys(provider, "type", "n", "p");
                // p is only checked for range; n alone bounds the result.
                double p = provider.get("p").getAsDouble();
                if (!Double.isFinite(p) || p < 0 || p > 1) {
                    throw new IllegalArgumentException("Invalid probability");
                }
                yield maximum(provider.get("n"), depth + 1);
            }
            // Score/source/enchanted/storage-backed providers depend on context/runtime state.
            default -> throw new IllegalArgumentException("Unknown/context-dependent count provider");
        };
    }

    /**
     * Cross product of two outcome lists: each left outcome joined with each right outcome, so 2
     * by 3 gives 6 lists. The size product is computed as a long and checked against 128 before
     * any list is built, and each joined list may hold at most 64 stacks.
     */
    private static ArrayList<List<MarketAcquisitionBounds.Goods>> combine(
            List<List<MarketAcquisitionBounds.Goods>> left,
            List<List<MarketAcquisitionBounds.Goods>> right) {
        if ((long) left.size() * right.size() > MAX_OUTCOMES) {
            throw new IllegalArgumentException("Unbounded loot combinations");
        }
        ArrayList<List<MarketAcquisitionBounds.Goods>> result = new ArrayList<>();
        for (List<MarketAcquisitionBounds.Goods> leftOutcome : left) {
            for (List<MarketAcquisitionBounds.Goods> rightOutcome : right) {
                ArrayList<MarketAcquisitionBounds.Goods> combined = new ArrayList<>(leftOutcome);
                combined.addAll(rightOutcome);
                if (combined.size() > MAX_STACKS) throw new IllegalArgumentException("Unbounded loot stacks");
                result.add(List.copyOf(combined));
            }
        }
        return result;
    }

    private static void bounded(List<?> outcomes) {
        if (outcomes.size() > MAX_OUTCOMES) throw new IllegalArgumentException("Unbounded loot outcomes");
    }

    /**
     * A false flag with no conversions; every catch in this class returns it.
     */
    private static NativeMarketRecipeRules.Reading unknown() {
        return new NativeMarketRecipeRules.Reading(false, List.of());
    }

    /**
     * Mutable step counter shared across one recursive walk; each spend or entry call takes one
     * step from 4096, and going below zero throws.
     */
    private static final class Budget {
        int remaining = 4096;
    }
}
