/*
 * Recognises the eight vanilla copper golem statue blocks and reads what a statue item can convert
 * into. member is the shared identity test: an exact statue block class plus a minecraft key
 * listed in NAMES. safePlacement reuses it to accept a block state component only when it sets the
 * pose alone to a valid value. read checks that the statue tag equals the named family and that
 * every weathering neighbour and wax or unwax counterpart stays inside it. It then returns the
 * copper golem's death loot followed by one conversion into each family member. Any failure yields
 * an unsupported, empty Reading.
 */
package de.raldaro.kingdom;

import de.raldaro.kingdom.MarketAcquisitionBounds.Goods;
import de.raldaro.kingdom.MarketAcquisitionBounds.InputChoice;
import de.raldaro.kingdom.MarketAcquisitionBounds.RecipeConversion;
import de.raldaro.kingdom.NativeMarketRecipeRules.Reading;

import com.google.common.collect.BiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperGolemStatueBlock;
import net.minecraft.world.level.storage.loot.LootTable;

final class NativeMarketGolemStatueRules {
    /**
     * Default-namespace paths of the family. read turns the statue item into each of these, its
     * own block included.
     */
    static final List<String> NAMES = List.of(
        "copper_golem_statue",
        "exposed_copper_golem_statue",
        "weathered_copper_golem_statue",
        "oxidized_copper_golem_statue",
        "waxed_copper_golem_statue",
        "waxed_exposed_copper_golem_statue",
        "waxed_weathered_copper_golem_statue",
        "waxed_oxidized_copper_golem_statue"
    );

    private NativeMarketGolemStatueRules() {
    }

    static boolean member(Block block) {
        // Exact class comparison excludes subclasses. By precedence this reads as null, or a class
        // that is neither of the two statue classes.
        if (block == null || block.getClass() != CopperGolemStatueBlock.class && block.getClass() != WeatheringCopperGolemStatueBlock.class) {
            return false;
        }
        Identifier key = BuiltInRegistries.BLOCK.getKey(block);
        // Requires both the minecraft namespace and a listed path, so another block that uses
        // these classes is still rejected.
        return key != null && key.getNamespace().equals("minecraft") && NAMES.contains(key.getPath());
    }

    static boolean safePlacement(Identifier item, BlockItemStateProperties state) {
        try {
            Item value = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            // The cast is guarded by the exact-class check before it. The state map must hold
            // exactly one entry, copper_golem_pose, whose value parses as a POSE value; a map with
            // that key plus any other has size two and fails.
            return value.getClass() == BlockItem.class && member(((BlockItem) value).getBlock()) && state != null && state.properties().size() == 1 && state.properties().containsKey("copper_golem_pose") && CopperGolemStatueBlock.POSE.getValue(state.properties().get("copper_golem_pose")).isPresent();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    static Reading read(Identifier item, HolderLookup.Provider provider) {
        try {
            Item value = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            if (value.getClass() != BlockItem.class || !member(((BlockItem) value).getBlock()) || provider == null) {
                return unknown();
            }
            // As with the copper tag, a size other than eight means some names collapsed to one
            // block. The limit keeps an oversized tag from being streamed fully while still
            // failing the comparison.
            Set<Block> family = NAMES.stream().map(name -> BuiltInRegistries.BLOCK.getValue(id(name))).collect(Collectors.toSet());
            HolderSet.Named<Block> registryFamily = provider.lookupOrThrow(Registries.BLOCK).get(BlockTags.COPPER_GOLEM_STATUES).orElseThrow();
            if (family.size() != 8 || !registryFamily.stream().limit(257L).map(Holder::value).collect(Collectors.toSet()).equals(family)) {
                return unknown();
            }
            for (Block block : family) {
                // Every member must also have its own real BlockItem, not air.
                if (!member(block) || block.asItem() == Items.AIR || block.asItem().getClass() != BlockItem.class) {
                    return unknown();
                }
                // A weathering step in either direction must land inside the family. An empty
                // Optional at either end of the chain passes.
                for (Optional<Block> adjacent : List.of(WeatheringCopper.getNext(block), WeatheringCopper.getPrevious(block))) {
                    if (adjacent.isPresent() && !family.contains(adjacent.get())) {
                        return unknown();
                    }
                }
                // HoneycombItem.WAXABLES maps unwaxed blocks to waxed ones and WAX_OFF_BY_BLOCK
                // maps them back. Each is checked only where the block is a key.
                for (BiMap<Block, Block> waxMap : List.of(HoneycombItem.WAXABLES.get(), HoneycombItem.WAX_OFF_BY_BLOCK.get())) {
                    if (waxMap.containsKey(block) && !family.contains(waxMap.get(block))) {
                        return unknown();
                    }
                }
            }
            ResourceKey<LootTable> key = EntityTypes.COPPER_GOLEM.getDefaultLootTable().orElseThrow();
            Reading death = NativeMarketDropRules.readEntityDeath(item, provider.lookupOrThrow(Registries.LOOT_TABLE).get(key).orElseThrow().value(), provider);
            if (!death.supported()) {
                return unknown();
            }
            // Death outcomes come first, then exactly eight single-output conversions, one per
            // name, whatever the death loot held.
            ArrayList<RecipeConversion> rules = new ArrayList<>(death.rules());
            List<InputChoice> input = List.of(new InputChoice(List.of(new Goods(item, 1))));
            for (String name : NAMES) {
                rules.add(new RecipeConversion(input, List.of(new Goods(id(name), 1))));
            }
            return new Reading(true, rules);
        } catch (RuntimeException rejected) {
            return unknown();
        }
    }

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private static Reading unknown() {
        return new Reading(false, List.of());
    }
}
