/*
 * Derives the market conversions a block item can undergo in the world: waxing, the block
 * transformers it is given, and pumpkin carving. readVariant walks each transformer's state
 * provider through collect, which gathers every block it could produce. collect asks matches,
 * which answers YES, NO or MAYBE, so uncertain branches are kept. append turns each result into a
 * conversion from one item to its item plus any interaction loot. Anything unproven or past a
 * limit makes the whole reading unsupported.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.CopyPropertiesProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedStateProvider;
import net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

public final class NativeMarketBlockTransformRules {
    private NativeMarketBlockTransformRules() {
    }

    public static NativeMarketRecipeRules.Reading read(
        Identifier item,
        Collection<BlockTransformer> transformers,
        HolderLookup.Provider lookup
    ) {
        try {
            // An unknown item, more than 256 transformers or a failed lookup gives unsupported.
            if (!knownRoot(item) || lookup == null || transformers == null || transformers.size() > 256) return unknown();
            var source = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            // Non-block items have no placed form to transform, so they get a supported reading
            // with no rules.
            return source instanceof BlockItem blockItem
                ? readVariant(item, blockItem.getBlock(), transformers, lookup)
                : neutral();
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    /**
     * The input block must map back to the item, except for a candle cake whose candle is the
     * item. The result is supported only when every transform and its loot were proven; otherwise
     * it is unsupported with no rules.
     */
    static NativeMarketRecipeRules.Reading readVariant(
        Identifier item,
        Block input,
        Collection<BlockTransformer> transformers,
        HolderLookup.Provider lookup
    ) {
        try {
            // Computed before the null checks because it handles null itself and is needed in the
            // item test below.
            var candleCake = candleCakeRoot(item, input);
            if (!knownRoot(item)
                || input == null
                || lookup == null
                || transformers == null
                || transformers.size() > 256
                || input.asItem() != BuiltInRegistries.ITEM.get(item).orElseThrow().value() && !candleCake) return unknown();
            var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
            // One budget serves the whole call, so collect and matches together take at most 8192
            // steps across all transforms.
            var budget = new Budget();
            var copperChest = NativeMarketCopperChestRules.member(input);
            var nativeDoor = NativeMarketDoorRules.member(input);
            // Copper chests pass only when their family is bounded; for doors, family is called
            // and any runtime failure it raises ends as unsupported.
            if (copperChest && !NativeMarketCopperChestRules.boundedFamily(lookup)) return unknown();
            if (nativeDoor) {
                NativeMarketDoorRules.family(lookup);
            }
            var waxables = HoneycombItem.WAXABLES.get();
            // More than 256 waxing pairs counts as unproven. A waxable input adds one conversion
            // to its waxed form's item, with no drops.
            if (waxables.size() > 256) return unknown();
            var waxed = waxables.get(input);
            if (waxed != null) {
                if (waxed.asItem() == Items.AIR) return unknown();
                append(rules, item, new MarketAcquisitionBounds.Goods(
                    BuiltInRegistries.ITEM.getKey(waxed.asItem()),
                    1
                ), neutral());
            }
            for (var transformer : List.copyOf(transformers)) {
                // More than 512 transforms in one transformer is refused.
                if (transformer.transforms().size() > 512) return unknown();
                for (var transform : transformer.transforms()) {
                    var blocks = new LinkedHashSet<Block>();
                    // Slabs reached with no CopyPropertiesProvider above them do not keep the
                    // input's properties, so they are tracked apart and refused below.
                    var unpreservedSlabs = new LinkedHashSet<Block>();
                    collect(transform.blockStateProvider().value(), input, lookup, blocks, unpreservedSlabs, false, 0, budget);
                    // A provider that yields no block adds nothing.
                    if (blocks.isEmpty()) continue;
                    // Copper chests and doors may change only within their own family, and doors
                    // only as a single block; any other input must be single-block and must not
                    // itself be multipart.
                    if (copperChest) {
                        if (blocks.stream().anyMatch(block -> !NativeMarketCopperChestRules.member(block))) return unknown();
                    } else if (nativeDoor) {
                        if (transform.transformType() != BlockTransformer.TransformType.SINGLE_BLOCK
                            || blocks.stream().anyMatch(block -> !NativeMarketDoorRules.member(block))) return unknown();
                    } else if (transform.transformType() != BlockTransformer.TransformType.SINGLE_BLOCK
                        || multipart(input)) return unknown();
                    // Without a loot key the drops stay neutral and each block gives a plain
                    // one-to-one conversion; a key the lookup lacks, or drops that cannot be read,
                    // end as unsupported.
                    var drops = neutral();
                    if (transform.loot().isPresent()) {
                        var table = lookup.lookupOrThrow(Registries.LOOT_TABLE).get(transform.loot().get());
                        if (table.isEmpty()) return unknown();
                        drops = NativeMarketDropRules.readInteraction(item, table.get().value(), lookup);
                        if (!drops.supported()) return unknown();
                    }
                    for (var block : blocks) {
                        // Hives, crops, stems and composters always refuse the reading. Slabs are
                        // refused too unless the input and the result are both slab members and
                        // the result's slab was copied.
                        if (block instanceof BeehiveBlock
                            || block instanceof CropBlock
                            || block instanceof StemBlock
                            || block instanceof AttachedStemBlock
                            || block instanceof SlabBlock
                            && (!NativeMarketSlabRules.member(input) || !NativeMarketSlabRules.member(block) || unpreservedSlabs.contains(block))
                            || block instanceof ComposterBlock) return unknown();
                        // Air means the block is removed, so the conversion carries only the
                        // drops, or nothing at all when there are none.
                        if (block == Blocks.AIR) {
                            append(rules, item, null, drops);
                            continue;
                        }
                        // A candle cake that transforms into itself has no item of its own, so the
                        // candle item is given back as the result.
                        var retainedCandleCake = candleCake && block == input;
                        // Refuses a result with no item, and a multipart result outside the copper
                        // chest or door family of the input.
                        if (block.asItem() == Items.AIR && !retainedCandleCake
                            || multipart(block) && (!copperChest || !NativeMarketCopperChestRules.member(block))
                            && (!nativeDoor || !NativeMarketDoorRules.member(block))) return unknown();
                        var result = new MarketAcquisitionBounds.Goods(
                            retainedCandleCake ? item : BuiltInRegistries.ITEM.getKey(block.asItem()),
                            1
                        );
                        append(rules, item, result, drops);
                    }
                }
            }
            // Several transforms can yield the same conversion, so duplicates are removed in
            // first-seen order.
            return new NativeMarketRecipeRules.Reading(true, rules.stream().distinct().toList());
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    /**
     * True only for a minecraft candle item of the exact classes whose candle cake block is this
     * input.
     */
    private static boolean candleCakeRoot(Identifier item, Block input) {
        if (item == null || input == null || input.getClass() != CandleCakeBlock.class
            || !item.getNamespace().equals("minecraft")) return false;
        var source = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
        return source.getClass() == BlockItem.class
            && ((BlockItem) source).getBlock().getClass() == CandleBlock.class
            && CandleCakeBlock.byCandle((CandleBlock) ((BlockItem) source).getBlock()).getBlock() == input;
    }

    /**
     * Only the pumpkin gains a rule: one pumpkin gives one carved pumpkin plus each carving drop.
     * Any other known item gets a neutral reading.
     */
    public static NativeMarketRecipeRules.Reading carving(Identifier item, HolderLookup.Provider lookup) {
        try {
            if (!knownRoot(item) || lookup == null) return unknown();
            if (BuiltInRegistries.ITEM.get(item).orElseThrow().value() != Items.PUMPKIN) return neutral();
            var table = lookup.lookupOrThrow(Registries.LOOT_TABLE)
                .get(BuiltInLootTables.CARVE_PUMPKIN);
            if (table.isEmpty()) return unknown();
            var drops = NativeMarketDropRules.readInteraction(item, table.get().value(), lookup);
            if (!drops.supported()) return unknown();
            var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
            append(rules, item, new MarketAcquisitionBounds.Goods(
                Identifier.withDefaultNamespace("carved_pumpkin"),
                1
            ), drops);
            return new NativeMarketRecipeRules.Reading(true, rules);
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    /**
     * With no drop rules this adds item to block, or nothing when block is null. With drop rules
     * it adds one conversion per drop; for example, two drop rules and block X give item to the
     * first outputs plus X, and item to the second outputs plus X.
     */
    private static void append(
        List<MarketAcquisitionBounds.RecipeConversion> rules,
        Identifier item,
        MarketAcquisitionBounds.Goods block,
        NativeMarketRecipeRules.Reading drops
    ) {
        var input = new MarketAcquisitionBounds.InputChoice(List.of(new MarketAcquisitionBounds.Goods(item, 1)));
        if (drops.rules().isEmpty()) {
            if (block != null) {
                rules.add(new MarketAcquisitionBounds.RecipeConversion(List.of(input), List.of(block)));
            }
        } else for (var drop : drops.rules()) {
            var outputs = new ArrayList<>(drop.outputs());
            if (block != null) {
                outputs.add(block);
            }
            rules.add(new MarketAcquisitionBounds.RecipeConversion(List.of(input), outputs));
        }
        // Past 8192 rules the exception unwinds to the caller's catch, which reports unsupported.
        if (rules.size() > 8192) throw new IllegalArgumentException("Too many block transforms");
    }

    /**
     * Gathers every block a provider might place for input, over-approximating by following both
     * rule branches that might match and the fallback. copied records whether a
     * CopyPropertiesProvider lies above, so a slab reached that way keeps the input's properties.
     */
    private static void collect(
        BlockStateProvider provider,
        Block input,
        HolderLookup.Provider lookup,
        Set<Block> output,
        Set<Block> unpreservedSlabs,
        boolean copied,
        int depth,
        Budget budget
    ) {
        // Spent on entry so every provider node counts against the depth limit and the shared step
        // limit.
        budget.spend(depth);
        // Exact class tests keep subclasses out; they fall to the final else and throw.
        if (provider.getClass() == SimpleStateProvider.class) {
            var block = ((SimpleStateProvider) provider).state().getBlock();
            output.add(block);
            if (block instanceof SlabBlock && !copied) {
                unpreservedSlabs.add(block);
            }
        }
        else if (provider.getClass() == CopyPropertiesProvider.class) {
            collect(
                ((CopyPropertiesProvider) provider).source().value(),
                input,
                lookup,
                output,
                unpreservedSlabs,
                true,
                depth + 1,
                budget
            );
        }
        else if (provider.getClass() == RuleBasedStateProvider.class) {
            var ruleProvider = (RuleBasedStateProvider) provider;
            if (ruleProvider.rules().size() > 512) throw new IllegalArgumentException("Too many provider rules");
            for (var rule : ruleProvider.rules()) {
                // The predicate is encoded to JSON with registry-aware ops so matches can read its
                // type and fields generically.
                var condition = BlockPredicate.CODEC.encodeStart(
                    RegistryOps.create(JsonOps.INSTANCE, lookup),
                    rule.ifTrue()
                ).getOrThrow();
                // YES and MAYBE both follow the branch, so only a proven mismatch drops it.
                if (matches(condition, input, lookup, depth + 1, budget) != Truth.NO)
                    collect(rule.then().value(), input, lookup, output, unpreservedSlabs, copied, depth + 1, budget);
            }
            // The fallback is collected even when an earlier rule surely matches, which widens the
            // over-approximation.
            if (ruleProvider.fallback() != null)
                collect(ruleProvider.fallback().value(), input, lookup, output, unpreservedSlabs, copied, depth + 1, budget);
        } else {
            throw new IllegalArgumentException("Unproven state provider");
        }
        // More than 256 distinct blocks from one provider tree is refused.
        if (output.size() > 256) throw new IllegalArgumentException("Too many resulting blocks");
    }

    /**
     * Three-valued test of whether a predicate holds at the input's own position. A nonzero offset
     * looks at another position that cannot be known here, so it gives MAYBE, as do predicate
     * types not handled below.
     */
    private static Truth matches(JsonElement value, Block input, HolderLookup.Provider lookup, int depth, Budget budget) {
        budget.spend(depth);
        var predicate = value.getAsJsonObject();
        if (predicate.has("offset"))
            for (var axis : predicate.getAsJsonArray("offset"))
                if (axis.getAsInt() != 0) return Truth.MAYBE;
        var type = predicate.get("type").getAsString();
        if (type.equals("minecraft:matching_blocks")) return contains(predicate.get("blocks"), input, lookup);
        if (type.equals("minecraft:matching_block_tag")) return tag(predicate.get("tag").getAsString(), input, lookup);
        // all_of stops at the first NO and any_of at the first YES; otherwise a MAYBE is
        // remembered. For example, all_of over YES and MAYBE gives MAYBE, any_of over NO and NO
        // gives NO, and an empty all_of gives YES.
        if (type.equals("minecraft:all_of") || type.equals("minecraft:any_of")) {
            var all = type.equals("minecraft:all_of");
            var result = all ? Truth.YES : Truth.NO;
            for (var child : predicate.getAsJsonArray("predicates")) {
                var found = matches(child, input, lookup, depth + 1, budget);
                if (all && found == Truth.NO || !all && found == Truth.YES) return found;
                if (found == Truth.MAYBE) result = Truth.MAYBE;
            }
            return result;
        }
        if (type.equals("minecraft:not")) {
            return switch (matches(predicate.get("predicate"), input, lookup, depth + 1, budget)) {
                case YES -> Truth.NO;
                case NO -> Truth.YES;
                case MAYBE -> Truth.MAYBE;
            };
        }
        return Truth.MAYBE;
    }

    /**
     * A list is YES if any entry is YES, else MAYBE if any entry is uncertain, else NO. A name
     * starting with # is a tag, and an unparsable or unregistered block name is MAYBE rather than
     * NO.
     */
    private static Truth contains(JsonElement value, Block input, HolderLookup.Provider lookup) {
        if (value.isJsonArray()) {
            var uncertain = false;
            for (var child : value.getAsJsonArray()) {
                var found = contains(child, input, lookup);
                if (found == Truth.YES) return found;
                uncertain |= found == Truth.MAYBE;
            }
            return uncertain ? Truth.MAYBE : Truth.NO;
        }
        var name = value.getAsString();
        if (name.startsWith("#")) return tag(name.substring(1), input, lookup);
        var id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Truth.MAYBE;
        return BuiltInRegistries.BLOCK.get(id).orElseThrow().value() == input ? Truth.YES : Truth.NO;
    }

    /**
     * A tag that the lookup does not hold gives MAYBE, because its members cannot be checked.
     */
    private static Truth tag(String name, Block input, HolderLookup.Provider lookup) {
        var id = Identifier.tryParse(name);
        if (id == null) return Truth.MAYBE;
        var members = lookup.lookupOrThrow(Registries.BLOCK).get(TagKey.create(Registries.BLOCK, id));
        if (members.isEmpty()) return Truth.MAYBE;
        return members.get().stream().anyMatch(holder -> holder.value() == input) ? Truth.YES : Truth.NO;
    }

    /**
     * Registered plaques count as known roots; otherwise the item must be a registered minecraft
     * item other than air.
     */
    private static boolean knownRoot(Identifier item) {
        return NativeMarketProjectPlaques.registered(item)
            || item != null
            && item.getNamespace().equals("minecraft")
            && !item.getPath().equals("air")
            && BuiltInRegistries.ITEM.containsKey(item);
    }

    /**
     * Beds and double plants are never accepted as input or result in readVariant; doors and
     * copper chests are accepted only within their own family.
     */
    private static boolean multipart(Block block) {
        return block instanceof DoorBlock
            || block instanceof AbstractBedBlock
            || block instanceof DoublePlantBlock
            || block instanceof CopperChestBlock;
    }

    /**
     * Callers must check supported before trusting an empty rule list, since both readings carry
     * no rules.
     */
    private static NativeMarketRecipeRules.Reading neutral() { return new NativeMarketRecipeRules.Reading(true, List.of()); }
    private static NativeMarketRecipeRules.Reading unknown() { return new NativeMarketRecipeRules.Reading(false, List.of()); }

    /**
     * MAYBE marks a predicate that cannot be decided from the input block alone.
     */
    private enum Truth { YES, NO, MAYBE }

    /**
     * Caps a provider walk at depth 24 and 8192 total steps; going past either throws, and
     * readVariant reports that as unsupported.
     */
    private static final class Budget {
        int remaining = 8192;

        void spend(int depth) {
            if (depth > 24 || --remaining < 0) throw new IllegalArgumentException("Unbounded provider graph");
        }
    }
}
