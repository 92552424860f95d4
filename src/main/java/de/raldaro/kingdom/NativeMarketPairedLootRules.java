/*
 * Reads a bed's block loot table and produces conversions for what the foot and head halves give
 * together. The LootTable overload encodes the table to JSON with registry ops, using a bare
 * block-type object for LootTable.EMPTY, and delegates to the JSON overload. That overload checks
 * the item is a vanilla bed whose default state is the foot, caps the JSON tree and requires
 * NativeMarketDropRules to accept the whole table. It then reads a foot copy and a head copy, each
 * pruned of pools and entries whose conditions are certainly false for that part, and crosses
 * their outcomes. Conditions use a three-valued Truth, so anything not understood stays MAYBE and
 * is kept.
 */
package de.raldaro.kingdom;

import de.raldaro.kingdom.MarketAcquisitionBounds.Goods;
import de.raldaro.kingdom.MarketAcquisitionBounds.InputChoice;
import de.raldaro.kingdom.MarketAcquisitionBounds.RecipeConversion;
import de.raldaro.kingdom.NativeMarketRecipeRules.Reading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StrawBedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.storage.loot.LootTable;

/** Decodes matching vanilla paired-bed foot/head loot. */
public final class NativeMarketPairedLootRules {
    private NativeMarketPairedLootRules() {
    }

    /**
     * An exact class match rejects LootTable subclasses. Both a null table and a null provider
     * return unknown.
     */
    public static Reading readBed(Identifier item, LootTable table, HolderLookup.Provider provider) {
        try {
            if (table == null || table.getClass() != LootTable.class || provider == null) {
                return unknown();
            }
            // If the drop reader accepts this pool-less table with no rules, each part yields one
            // empty outcome. Their single combination is empty and skipped, giving a supported
            // Reading with no conversions.
            if (table == LootTable.EMPTY) {
                JsonObject empty = new JsonObject();
                empty.addProperty("type", "minecraft:block");
                return readBed(item, empty);
            }
            // Encode failures throw from getOrThrow and are caught below.
            JsonElement json = LootTable.DIRECT_CODEC
                .encodeStart(RegistryOps.create(JsonOps.INSTANCE, provider), table)
                .getOrThrow();
            return readBed(item, json);
        } catch (RuntimeException rejected) {
            return unknown();
        }
    }

    public static Reading readBed(Identifier item, JsonElement raw) {
        try {
            // Rejects null, non-minecraft and unregistered ids before the registry lookup.
            if (item == null || !item.getNamespace().equals("minecraft") || !BuiltInRegistries.ITEM.containsKey(item)) {
                return unknown();
            }
            Item holding = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            if (holding.getClass() != BlockItem.class) {
                return unknown();
            }
            Block block = ((BlockItem) holding).getBlock();
            // The block must be exactly a BedBlock, or STRAW_BED with the exact StrawBedBlock
            // class. The item must also be the block's own item, and the default state must be the
            // foot half.
            if ((block.getClass() != BedBlock.class && (block != Blocks.STRAW_BED || block.getClass() != StrawBedBlock.class)) || block.asItem() != holding
                || block.defaultBlockState().getValue(AbstractBedBlock.PART) != BedPart.FOOT) {
                return unknown();
            }
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (blockId == null || !blockId.getNamespace().equals("minecraft")) {
                return unknown();
            }
            // Throws on an over-deep or oversized tree before any reading. The catch below turns
            // that into unknown.
            validateTree(raw, 0, new Budget());
            // Only the support flag of the whole-table reading is used; its rules are discarded.
            Reading whole = NativeMarketDropRules.read(item, raw);
            if (!whole.supported()) {
                return unknown();
            }
            Reading foot = NativeMarketDropRules.read(item, part(raw, "foot", blockId));
            Reading head = NativeMarketDropRules.read(item, part(raw, "head", blockId));
            if (!foot.supported() || !head.supported()) {
                return unknown();
            }
            // Both lists are built before the size check, so the product can be tested in one
            // step.
            List<List<Goods>> footOutputs = outcomes(foot);
            List<List<Goods>> headOutputs = outcomes(head);
            // Multiplying as long keeps the product from overflowing. At most 128 foot-head pairs
            // are accepted.
            if ((long) footOutputs.size() * headOutputs.size() > 128L) {
                return unknown();
            }
            InputChoice input = new InputChoice(List.of(new Goods(item, 1)));
            ArrayList<RecipeConversion> rules = new ArrayList<>();
            for (List<Goods> footOutput : footOutputs) {
                for (List<Goods> headOutput : headOutputs) {
                    ArrayList<Goods> combined = new ArrayList<>(footOutput);
                    combined.addAll(headOutput);
                    // A pair where both parts produce nothing adds no conversion.
                    if (!combined.isEmpty()) {
                        rules.add(new RecipeConversion(List.of(input), combined));
                    }
                }
            }
            // Pairs that concatenate to equal output lists collapse to one rule. For example, foot
            // [A] with head [] and foot [] with head [A] both give [A].
            return new Reading(true, rules.stream().distinct().toList());
        } catch (RuntimeException rejected) {
            return unknown();
        }
    }

    /**
     * An empty rule list becomes a single empty outcome. With two foot outcomes and no head rules,
     * the cross product is still two combinations, each holding a foot outcome alone.
     */
    private static List<List<Goods>> outcomes(Reading reading) {
        return reading.rules().isEmpty()
            ? List.of(List.of())
            : reading.rules().stream().map(RecipeConversion::outputs).toList();
    }

    /**
     * Works on a deep copy because raw is read again for the other part. Pools whose own
     * conditions are certainly false are dropped, and each surviving pool must carry an entries
     * array or the call throws.
     */
    private static JsonElement part(JsonElement root, String part, Identifier block) {
        JsonObject object = root.deepCopy().getAsJsonObject();
        if (object.has("pools")) {
            JsonArray pools = new JsonArray();
            for (JsonElement value : object.getAsJsonArray("pools")) {
                JsonObject pool = value.getAsJsonObject();
                if (!possible(pool, part, block)) {
                    continue;
                }
                JsonArray entries = new JsonArray();
                for (JsonElement entryValue : pool.getAsJsonArray("entries")) {
                    entries.add(entry(entryValue.getAsJsonObject(), part, block));
                }
                pool.add("entries", entries);
                pools.add(pool);
            }
            object.add("pools", pools);
        }
        return object;
    }

    /**
     * An impossible entry is replaced by an empty-type entry rather than removed, so the entries
     * and children lists keep their positions. Possible entries have their children rewritten in
     * place on the copy.
     */
    private static JsonObject entry(JsonObject entry, String part, Identifier block) {
        if (!possible(entry, part, block)) {
            JsonObject empty = new JsonObject();
            empty.addProperty("type", "minecraft:empty");
            return empty;
        }
        if (entry.has("children")) {
            JsonArray children = new JsonArray();
            for (JsonElement child : entry.getAsJsonArray("children")) {
                children.add(entry(child.getAsJsonObject(), part, block));
            }
            entry.add("children", children);
        }
        return entry;
    }

    /**
     * Both condition keys are honoured. An element is pruned only when one of them is definitely
     * NO; MAYBE keeps it.
     */
    private static boolean possible(JsonObject object, String part, Identifier block) {
        return (!object.has("condition") || truth(object.get("condition"), part, block) != Truth.NO)
            && (!object.has("conditions") || truth(object.get("conditions"), part, block) != Truth.NO);
    }

    /**
     * A bare array is treated as all-of, as for condition lists. Null values, non-objects and
     * objects without a primitive type give MAYBE.
     */
    private static Truth truth(JsonElement raw, String part, Identifier block) {
        if (raw == null || raw.isJsonNull()) {
            return Truth.MAYBE;
        }
        if (raw.isJsonArray()) {
            return aggregate(raw.getAsJsonArray(), part, block, true);
        }
        if (!raw.isJsonObject()) {
            return Truth.MAYBE;
        }
        JsonObject object = raw.getAsJsonObject();
        if (!object.has("type") || !object.get("type").isJsonPrimitive()) {
            return Truth.MAYBE;
        }
        return switch (object.get("type").getAsString()) {
            // Composite and inverted conditions are trusted only when they carry no keys beyond
            // the listed ones; any extra key gives MAYBE.
            case "minecraft:all_of", "minecraft:any_of" -> only(object, "type", "terms") && object.has("terms") && object.get("terms").isJsonArray()
                ? aggregate(object.getAsJsonArray("terms"), part, block, object.get("type").getAsString().equals("minecraft:all_of"))
                : Truth.MAYBE;
            case "minecraft:inverted" -> only(object, "type", "term") && object.has("term")
                ? switch (truth(object.get("term"), part, block)) {
                    case YES -> Truth.NO;
                    case NO -> Truth.YES;
                    case MAYBE -> Truth.MAYBE;
                }
                : Truth.MAYBE;
            case "minecraft:match_block" -> match(object, part, block);
            default -> Truth.MAYBE;
        };
    }

    /**
     * All-of starts at YES and stops at the first NO; any-of starts at NO and stops at the first
     * YES. Any MAYBE downgrades the result. For example, all-of [YES, MAYBE] gives MAYBE, and an
     * empty all-of gives YES while an empty any-of gives NO.
     */
    private static Truth aggregate(JsonArray array, String part, Identifier block, boolean all) {
        Truth result = all ? Truth.YES : Truth.NO;
        for (JsonElement term : array) {
            Truth value = truth(term, part, block);
            if (all && value == Truth.NO || !all && value == Truth.YES) {
                return value;
            }
            if (value == Truth.MAYBE) {
                result = Truth.MAYBE;
            }
        }
        return result;
    }

    /**
     * YES requires no keys beyond type, blocks and state, and every check definite. A block match
     * with state part "head" gives NO when evaluating foot and YES when evaluating head. Any other
     * state property, or a non-string part, lowers the result to MAYBE.
     */
    private static Truth match(JsonObject object, String part, Identifier block) {
        Truth result = only(object, "type", "blocks", "state") ? Truth.YES : Truth.MAYBE;
        if (object.has("blocks")) {
            Truth found = blocks(object.get("blocks"), block);
            if (found == Truth.NO) {
                return Truth.NO;
            }
            if (found == Truth.MAYBE) {
                result = Truth.MAYBE;
            }
        }
        if (object.has("state")) {
            if (!object.get("state").isJsonObject()) {
                return Truth.MAYBE;
            }
            JsonObject state = object.getAsJsonObject("state");
            for (Map.Entry<String, JsonElement> property : state.entrySet()) {
                if (property.getKey().equals("part") && property.getValue().isJsonPrimitive() && property.getValue().getAsJsonPrimitive().isString()) {
                    if (!property.getValue().getAsString().equals(part)) {
                        return Truth.NO;
                    }
                } else {
                    result = Truth.MAYBE;
                }
            }
        }
        return result;
    }

    /**
     * Tags starting with # are not resolved and stay MAYBE, as do unparseable ids. Otherwise the
     * id must equal the bed's block id exactly.
     */
    private static Truth blocks(JsonElement raw, Identifier block) {
        if (raw.isJsonArray()) {
            return aggregateBlocks(raw.getAsJsonArray(), block);
        }
        if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString()) {
            return Truth.MAYBE;
        }
        String text = raw.getAsString();
        if (text.startsWith("#")) {
            return Truth.MAYBE;
        }
        Identifier id = Identifier.tryParse(text);
        return id == null ? Truth.MAYBE : id.equals(block) ? Truth.YES : Truth.NO;
    }

    /**
     * Arrays act as any-of: an empty array is NO, one YES wins, and a MAYBE with no YES gives
     * MAYBE.
     */
    private static Truth aggregateBlocks(JsonArray array, Identifier block) {
        Truth result = Truth.NO;
        for (JsonElement value : array) {
            Truth found = blocks(value, block);
            if (found == Truth.YES) {
                return found;
            }
            if (found == Truth.MAYBE) {
                result = found;
            }
        }
        return result;
    }

    /**
     * True when the object's keys are a subset of the given keys. Missing keys do not fail it.
     */
    private static boolean only(JsonObject object, String... keys) {
        return Set.of(keys).containsAll(object.keySet());
    }

    /**
     * Every node, primitives included, spends one unit of the shared budget. A tree deeper than 32
     * levels, more than 16,384 nodes or a null node throws; a flat array of 20,000 numbers runs
     * out of budget.
     */
    private static void validateTree(JsonElement node, int depth, Budget budget) {
        if (node == null || depth > 32 || --budget.remaining < 0) {
            throw new IllegalArgumentException("Unbounded paired loot");
        }
        if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                validateTree(child, depth + 1, budget);
            }
        } else if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : node.getAsJsonObject().entrySet()) {
                validateTree(child.getValue(), depth + 1, budget);
            }
        }
    }

    private static Reading unknown() {
        return new Reading(false, List.of());
    }

    /**
     * MAYBE means the condition cannot be decided from the JSON alone, and it never causes
     * pruning.
     */
    private enum Truth {
        YES,
        NO,
        MAYBE
    }

    /**
     * A mutable counter passed by reference so that every recursive call draws on one total.
     */
    private static final class Budget {
        int remaining = 16_384;
    }
}
