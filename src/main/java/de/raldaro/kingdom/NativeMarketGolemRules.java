/*
 * Works out what placing a carved pumpkin or jack o'lantern can yield across the snow, iron and
 * copper golems, as recipe conversions. read checks the item and provider first, then requires the
 * copper block tag to equal the eight named copper blocks and
 * NativeMarketCopperChestRules.boundedFamily to accept the provider. Only then does it read each
 * golem's death loot through NativeMarketDropRules and append the goods that golem also hands
 * back. Any failed check or runtime exception returns an unsupported Reading with no rules, so a
 * caller gets every golem's conversions or none.
 */
package de.raldaro.kingdom;

import de.raldaro.kingdom.MarketAcquisitionBounds.Goods;
import de.raldaro.kingdom.MarketAcquisitionBounds.InputChoice;
import de.raldaro.kingdom.MarketAcquisitionBounds.RecipeConversion;
import de.raldaro.kingdom.NativeMarketRecipeRules.Reading;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

final class NativeMarketGolemRules {
    /**
     * Paths, in the default namespace, of the eight blocks that the copper block tag must match
     * exactly.
     */
    private static final Set<String> COPPER = Set.of("copper_block", "exposed_copper", "weathered_copper", "oxidized_copper", "waxed_copper_block", "waxed_exposed_copper", "waxed_weathered_copper", "waxed_oxidized_copper");

    private NativeMarketGolemRules() {
    }

    static Reading read(Identifier item, HolderLookup.Provider provider) {
        try {
            Item value = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            // Precedence groups this as (neither pumpkin item) or null provider; the tag and loot
            // lookups below cannot run without a provider.
            if (value != Items.CARVED_PUMPKIN && value != Items.JACK_O_LANTERN || provider == null) {
                return unknown();
            }
            HolderSet.Named<Block> copper = provider.lookupOrThrow(Registries.BLOCK).get(BlockTags.COPPER).orElseThrow();
            // The limit caps how much of the tag is streamed. Any cut above eight entries still
            // leaves more than eight blocks, so an oversized tag fails the equality check below.
            Set<Block> actualCopper = copper.stream().limit(257L).map(Holder::value).collect(Collectors.toSet());
            Set<Block> expectedCopper = COPPER.stream().map(name -> BuiltInRegistries.BLOCK.getValue(id(name))).collect(Collectors.toSet());
            // The size check catches names that resolve to the same block, which would shrink the
            // expected set and could let a smaller tag match.
            if (expectedCopper.size() != 8 || !actualCopper.equals(expectedCopper) || !NativeMarketCopperChestRules.boundedFamily(provider)) {
                return unknown();
            }
            ArrayList<RecipeConversion> rules = new ArrayList<>();
            // Every conversion built below consumes exactly one of the input item.
            List<InputChoice> carvedInput = List.of(new InputChoice(List.of(new Goods(item, 1))));
            // The golems are read in this fixed order, and the first unsupported reading aborts
            // the whole result.
            for (EntityType<? extends AbstractGolem> entity : List.of(EntityTypes.SNOW_GOLEM, EntityTypes.IRON_GOLEM, EntityTypes.COPPER_GOLEM)) {
                ResourceKey<LootTable> key = entity.getDefaultLootTable().orElseThrow();
                LootTable table = provider.lookupOrThrow(Registries.LOOT_TABLE).get(key).orElseThrow().value();
                Reading deathReading = NativeMarketDropRules.readEntityDeath(item, table, provider);
                if (!deathReading.supported()) {
                    return unknown();
                }
                ArrayList<Goods> inserted = new ArrayList<>();
                // The snow golem gives back one of the input item. Its shearing conversions are
                // added as separate rules rather than merged into its death outcomes.
                if (entity == EntityTypes.SNOW_GOLEM) {
                    inserted.add(new Goods(item, 1));
                    Reading shearing = NativeMarketShearingRules.read(item, provider, List.of(BuiltInLootTables.SHEAR_SNOW_GOLEM));
                    if (!shearing.supported()) {
                        return unknown();
                    }
                    rules.addAll(shearing.rules());
                }
                // The copper golem adds one of each NativeMarketCopperChestRules.NAMES item, plus
                // the item of the statue block's fully oxidized stage.
                if (entity == EntityTypes.COPPER_GOLEM) {
                    for (String path : NativeMarketCopperChestRules.NAMES) {
                        inserted.add(new Goods(id(path), 1));
                    }
                    inserted.add(new Goods(BuiltInRegistries.ITEM.getKey(Blocks.COPPER_GOLEM_STATUE.weathering().oxidized().asItem()), 1));
                }
                // With no death outcomes, the inserted goods become a conversion on their own, and
                // only if there are any, so a golem with neither adds nothing. Otherwise each
                // death outcome gets the inserted goods appended; two copper golem outcomes give
                // two conversions, each ending in the chest items and the statue.
                if (deathReading.rules().isEmpty()) {
                    if (!inserted.isEmpty()) {
                        rules.add(new RecipeConversion(carvedInput, inserted));
                    }
                } else {
                    for (RecipeConversion death : deathReading.rules()) {
                        ArrayList<Goods> outputs = new ArrayList<>(death.outputs());
                        outputs.addAll(inserted);
                        rules.add(new RecipeConversion(carvedInput, outputs));
                    }
                }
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
