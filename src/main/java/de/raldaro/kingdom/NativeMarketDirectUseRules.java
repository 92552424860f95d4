/*
 * Works out, for one item given by its registry id and component map, which conversions a holder
 * of that item can make directly in the world, and returns a Reading marked unsupported whenever
 * that cannot be shown. The four-argument read first tries the plain-item overload. It then
 * rejects items outside the minecraft namespace unless they are registered plaques, and branches
 * on the item's identity and exact runtime class. Named vanilla tools and utility items get fixed
 * rules or rules delegated to other readers. Block items must pass a strict allowlist before
 * block-transform, carving and family-specific readings are merged. A failing delegate, an
 * override found by reflection, or any thrown exception turns the whole answer into unknown rather
 * than a partial list, and every supported branch appends an item-to-bone-meal conversion when the
 * item has the compostable component.
 */
package de.raldaro.kingdom;

import de.raldaro.content.block.WallPlaqueBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BottleItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.CushionItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EmptyMapItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FoodOnAStickItem;
import net.minecraft.world.item.GlowInkSacItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.InkSacItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemFrameItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.LeadItem;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.NameTagItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.WritableBookItem;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BarrierBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarrotBlock;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.HayBlock;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.PotatoBlock;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.PoweredBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.StrawBedBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WaterloggedTransparentBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.WeatheringCopperBarsBlock;
import net.minecraft.world.level.block.WeatheringCopperBulbBlock;
import net.minecraft.world.level.block.WeatheringCopperChainBlock;
import net.minecraft.world.level.block.WeatheringCopperFullBlock;
import net.minecraft.world.level.block.WeatheringCopperGrateBlock;
import net.minecraft.world.level.block.WeatheringCopperSlabBlock;
import net.minecraft.world.level.block.WeatheringCopperStairBlock;
import net.minecraft.world.level.block.WeatheringCopperTrapDoorBlock;
import net.minecraft.world.level.block.WeatheringLanternBlock;
import net.minecraft.world.level.block.WeatheringLightningRodBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.WoolCarpetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Static rule reader. Every public entry point returns a Reading and never throws for bad input,
 * because failures are folded into unknown().
 */
public final class NativeMarketDirectUseRules {

    /**
     * Static-only holder, so no instances are created.
     */
    private NativeMarketDirectUseRules() {
    }

    /**
     * Convenience overload that builds a transformer catalog from every registered item key and
     * that item's default components, then delegates to the catalog-taking overload. orElseThrow
     * cannot fire for keys taken from the registry's own key set.
     */
    public static NativeMarketRecipeRules.Reading read(Identifier item, DataComponentMap prototype, HolderLookup.Provider lookup) {
        // The catalog is rebuilt on each call. Callers reading many items can build it once and
        // use the four-argument overload instead.
        NativeMarketTransformerCatalog.Reading catalog = NativeMarketTransformerCatalog.read(
                lookup,
                BuiltInRegistries.ITEM.keySet(),
                key -> BuiltInRegistries.ITEM.get(key).orElseThrow().components());
        return read(item, prototype, lookup, catalog);
    }

    public static NativeMarketRecipeRules.Reading read(Identifier item, DataComponentMap prototype, HolderLookup.Provider lookup,
                                                       NativeMarketTransformerCatalog.Reading catalog) {
        // Without a supported catalog no block-transform claim can be checked, so even plain items
        // are reported unknown here, before the basic overload is tried.
        if (catalog == null || !catalog.supported()) {
            return unknown();
        }
        // The two-argument overload answers items whose class is exactly Item with no block
        // transformer. When it succeeds, its result is already complete, including any compost
        // rule.
        NativeMarketRecipeRules.Reading basic = NativeMarketDirectUseRules.read(item, prototype);
        if (basic.supported()) return basic;
        try {
            // Only vanilla ids or ids that the plaque registry accepts go further. The basic
            // overload above accepts only the minecraft namespace, so plaque items always reach
            // this point. A null lookup or prototype, or the air id, ends the reading as unknown.
            if (item == null || (!item.getNamespace().equals("minecraft") && !NativeMarketProjectPlaques.registered(item))
                    || lookup == null || prototype == null || item.getPath().equals("air")) return unknown();
            Integer maxStack = prototype.get(DataComponents.MAX_STACK_SIZE);
            // Stack size must lie in 1..99, so a missing component, 0, or 100 all give unknown.
            if (maxStack == null || maxStack < 1 || maxStack > 99) return unknown();

            // orElseThrow raises for an id that is not registered. That exception lands in the
            // catch at the end and becomes unknown.
            Item source = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
            Holder<BlockTransformer> transformer = prototype.get(DataComponents.BLOCK_TRANSFORMER);

            // Exact class equality rather than instanceof, so subclasses of these four item
            // classes never take this branch.
            if (Set.of(Item.class, InkSacItem.class, GlowInkSacItem.class, DyeItem.class).contains(source.getClass())
                    && transformer != null) {
                // The transformer is matched by reference identity against the catalog
                // definitions, not by equals. A transformer value that is equal in content but a
                // different instance is therefore rejected.
                if (catalog.definitions().stream().noneMatch(definition -> definition == transformer.value())) {
                    return unknown();
                }
                // A catalogued transformer yields no conversion of its own here, only the optional
                // compost rule. Its block effects are handled elsewhere, such as by the
                // block-transform reader for block items.
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }
            // Every item class not covered by the branch above is refused once it carries any
            // block transformer.
            if (transformer != null) return unknown();

            // Bone meal must be both the registry's bone meal and exactly BoneMealItem, so a
            // replaced or subclassed item falls through to later checks.
            if (source == Items.BONE_MEAL && source.getClass() == BoneMealItem.class) {
                // Growth rules come entirely from the bone meal reader, and any unsupported result
                // from it makes the whole reading unknown.
                NativeMarketRecipeRules.Reading growth = NativeMarketBoneMealRules.read(item, lookup);
                if (!growth.supported()) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>(growth.rules());
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            if ((source == Items.EGG || source == Items.BROWN_EGG || source == Items.BLUE_EGG)
                    && source.getClass() == EggItem.class) {
                // Eggs with entity data are refused, since the chicken loot table read below
                // assumes the default entity.
                if (prototype.has(DataComponents.ENTITY_DATA)) return unknown();
                Optional<ResourceKey<LootTable>> loot = EntityTypes.CHICKEN.getDefaultLootTable();
                if (loot.isEmpty()) return unknown();
                Optional<Holder.Reference<LootTable>> table = lookup.lookupOrThrow(Registries.LOOT_TABLE).get(loot.get());
                if (table.isEmpty()) return unknown();
                // The chicken's death loot is read through the drop reader with the egg as input
                // item.
                NativeMarketRecipeRules.Reading death = NativeMarketDropRules.readEntityDeath(item, table.get().value(), lookup);
                if (!death.supported()) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                for (MarketAcquisitionBounds.RecipeConversion rule : death.rules()) {
                    // Each death rule is rebuilt with the egg as a single input and every output
                    // quantity multiplied by four. For example, an output of 2 becomes 8.
                    // multiplyExact throws ArithmeticException on int overflow, which the outer
                    // catch turns into unknown.
                    rules.add(single(item, rule.outputs().stream()
                            .map(output -> new MarketAcquisitionBounds.Goods(output.item(),
                                    Math.multiplyExact(output.quantity(), 4))).toList()));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // Compass, name tag and the two book items each must match both identity and exact
            // class. Only the writable book yields a conversion.
            if ((source == Items.COMPASS && source.getClass() == CompassItem.class)
                    || (source == Items.NAME_TAG && source.getClass() == NameTagItem.class)
                    || (source == Items.WRITTEN_BOOK && source.getClass() == WrittenBookItem.class)
                    || (source == Items.WRITABLE_BOOK && source.getClass() == WritableBookItem.class)) {
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                // A writable book converts one-for-one into a written book. The other three items
                // only get the optional compost rule.
                if (source == Items.WRITABLE_BOOK) {
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            BuiltInRegistries.ITEM.getKey(Items.WRITTEN_BOOK), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // All three listed minecart items give no conversion beyond compost.
            if ((source == Items.MINECART || source == Items.CHEST_MINECART
                    || source == Items.HOPPER_MINECART) && source.getClass() == MinecartItem.class) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // Empty map and filled map are matched by their distinct classes. Only the empty map
            // gains a rule.
            if ((source == Items.MAP && source.getClass() == EmptyMapItem.class)
                    || (source == Items.FILLED_MAP && source.getClass() == MapItem.class)) {
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                // One empty map converts into one filled map.
                if (source == Items.MAP) {
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            BuiltInRegistries.ITEM.getKey(Items.FILLED_MAP), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // Paintings use HangingEntityItem, while both frame items share ItemFrameItem. Each
            // pairing is checked separately so that a frame item with the painting class is not
            // accepted.
            if ((source == Items.PAINTING && source.getClass() == HangingEntityItem.class)
                    || ((source == Items.ITEM_FRAME || source == Items.GLOW_ITEM_FRAME)
                    && source.getClass() == ItemFrameItem.class)) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            if (source == Items.LEAD && source.getClass() == LeadItem.class) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // The empty bucket's fill rules are offered only when every bucket-pickup block in the
            // registry passes nativeBucketPickups.
            if (source == Items.BUCKET && source.getClass() == BucketItem.class) {
                if (!nativeBucketPickups(lookup)) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                // Four fixed fill results, each a separate one-bucket-in, one-filled-bucket-out
                // rule, so a supported reading here has four or five rules.
                for (String output : List.of("water_bucket", "lava_bucket", "powder_snow_bucket", "milk_bucket")) {
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            Identifier.withDefaultNamespace(output), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            if (source == Items.BRUSH && source.getClass() == BrushItem.class) {
                // The brush uses the armadillo brushing loot table. A missing table entry makes
                // the reading unknown.
                Optional<Holder.Reference<LootTable>> table = lookup.lookupOrThrow(
                        Registries.LOOT_TABLE).get(BuiltInLootTables.ARMADILLO_BRUSH);
                if (table.isEmpty()) return unknown();
                // The interaction reader supplies the loot rules. The brush is then kept as an
                // input in each rule.
                NativeMarketRecipeRules.Reading loot = NativeMarketDropRules.readEntityInteraction(
                        item, table.get().value(), lookup);
                if (!loot.supported()) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                for (MarketAcquisitionBounds.RecipeConversion rule : loot.rules()) {
                    // The loot outputs are copied and one brush is appended, so each brushing rule
                    // returns the brush alongside its drops. For example, outputs [x] become [x,
                    // brush].
                    ArrayList<MarketAcquisitionBounds.Goods> outputs = new ArrayList<>(rule.outputs());
                    outputs.add(new MarketAcquisitionBounds.Goods(item, 1));
                    // The original inputs are kept unchanged, and only the outputs gain the brush.
                    rules.add(new MarketAcquisitionBounds.RecipeConversion(rule.inputs(), outputs));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            if (source == Items.SHEARS && source.getClass() == ShearsItem.class) {
                // Any enchantment on the shears prototype makes the reading unknown.
                ItemEnchantments enchantments = prototype.get(DataComponents.ENCHANTMENTS);
                if (enchantments != null && !enchantments.isEmpty()) return unknown();
                // Growing plant heads must keep the vanilla age behaviour for shearing to be predictable.
                for (Block block : lookup.lookupOrThrow(Registries.BLOCK)
                        .listElements().map(Holder.Reference::value).toList()) {
                    if (block instanceof GrowingPlantHeadBlock) {
                        // getMethod finds public methods, including inherited ones. If the
                        // declaring class of either method is not GrowingPlantHeadBlock, some
                        // block subclass overrides it and the reading is refused. A missing public
                        // method raises NoSuchMethodException, caught below.
                        for (String method : List.of("isMaxAge", "getMaxAgeState")) {
                            if (block.getClass().getMethod(method, BlockState.class).getDeclaringClass()
                                    != GrowingPlantHeadBlock.class) return unknown();
                        }
                    }
                }
                // Shearing rules are delegated to the shearing reader, and only a supported result
                // is used.
                NativeMarketRecipeRules.Reading shear = NativeMarketShearingRules.read(item, lookup);
                if (!shear.supported()) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>(shear.rules());
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // The two on-a-stick items and the fishing rod share one branch, and each must carry
            // no enchantments.
            if (((source == Items.CARROT_ON_A_STICK || source == Items.WARPED_FUNGUS_ON_A_STICK)
                    && source.getClass() == FoodOnAStickItem.class)
                    || (source == Items.FISHING_ROD && source.getClass() == FishingRodItem.class)) {
                ItemEnchantments enchantments = prototype.get(DataComponents.ENCHANTMENTS);
                if (enchantments != null && !enchantments.isEmpty()) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                // The on-a-stick items convert back into one fishing rod. The rod itself gets only
                // the optional compost rule.
                if (source != Items.FISHING_ROD) {
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            BuiltInRegistries.ITEM.getKey(Items.FISHING_ROD), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            if (source == Items.BOW && source.getClass() == BowItem.class) {
                ItemEnchantments enchantments = prototype.get(DataComponents.ENCHANTMENTS);
                ChargedProjectiles charged = prototype.get(DataComponents.CHARGED_PROJECTILES);
                // A bow is refused if it has any enchantment or any charged projectiles. A clean
                // bow yields no conversion other than compost.
                if ((enchantments != null && !enchantments.isEmpty())
                        || (charged != null && !charged.isEmpty())) return unknown();
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // Matched by class alone, so any item whose class is exactly SpyglassItem is accepted
            // without an identity check.
            if (source.getClass() == SpyglassItem.class) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // A cushion must carry a color. The item that Items.CUSHION.pick returns for that
            // color must itself be exactly CushionItem, with a minecraft id.
            if (source.getClass() == CushionItem.class) {
                DyeColor color = prototype.get(DataComponents.CUSHION_COLOR);
                if (color == null) return unknown();
                Item recovered = Items.CUSHION.pick(color);
                if (recovered.getClass() != CushionItem.class) return unknown();
                Identifier output = BuiltInRegistries.ITEM.getKey(recovered);
                if (output == null || !output.getNamespace().equals("minecraft")) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                // One cushion converts into the cushion item selected by its stored color.
                rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(output, 1))));
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // Any item of exactly BundleItem class gets no conversion other than the optional
            // compost rule.
            if (source.getClass() == BundleItem.class) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // This branch gets items of these four classes that carry no block transformer but
            // that the basic overload did not accept, such as plaque items or ink sacs and dyes.
            if (Set.of(Item.class, InkSacItem.class, GlowInkSacItem.class, DyeItem.class)
                    .contains(source.getClass())) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            if (source == Items.HONEYCOMB && source.getClass() == HoneycombItem.class) {
                return new NativeMarketRecipeRules.Reading(true, prototype.has(DataComponents.COMPOSTABLE)
                        ? List.of(compost(item)) : List.of());
            }

            // One empty bottle converts into either of two filled items, as two separate rules.
            if (source == Items.GLASS_BOTTLE && source.getClass() == BottleItem.class) {
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                for (String output : List.of("potion", "dragon_breath")) {
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            Identifier.withDefaultNamespace(output), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            if (source == Items.POTION && source.getClass() == PotionItem.class) {
                // The potion rule depends on the convertible-to-mud block tag. A missing tag gives
                // unknown, while an empty tag gives no mud rule at all.
                Optional<HolderSet.Named<Block>> muds = lookup.lookupOrThrow(Registries.BLOCK)
                        .get(BlockTags.CONVERTIBLE_TO_MUD);
                if (muds.isEmpty()) return unknown();
                ArrayList<MarketAcquisitionBounds.Goods> choices = new ArrayList<>();
                // At most 257 entries are taken, so a tag larger than 256 is detected by the size
                // check below without copying all of it. Any tagged block without an item makes
                // the reading unknown.
                for (Holder<Block> block : muds.get().stream().limit(257).toList()) {
                    if (block.value().asItem() == Items.AIR)
                        return unknown();
                    choices.add(new MarketAcquisitionBounds.Goods(
                            BuiltInRegistries.ITEM.getKey(block.value().asItem()), 1));
                }
                // With 257 entries collected, 257 > 256 and the reading is refused. 256 or fewer
                // are accepted.
                if (choices.size() > 256) return unknown();
                ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
                if (!choices.isEmpty()) {
                    // Two input slots, one potion plus any one of the tagged blocks, produce one
                    // glass bottle and one mud. The mud block choices sit in a single InputChoice.
                    rules.add(new MarketAcquisitionBounds.RecipeConversion(List.of(
                            new MarketAcquisitionBounds.InputChoice(List.of(
                                    new MarketAcquisitionBounds.Goods(item, 1))),
                            new MarketAcquisitionBounds.InputChoice(choices)),
                            List.of(new MarketAcquisitionBounds.Goods(
                                    Identifier.withDefaultNamespace("glass_bottle"), 1),
                                    new MarketAcquisitionBounds.Goods(
                                            Identifier.withDefaultNamespace("mud"), 1))));
                }
                if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
                return new NativeMarketRecipeRules.Reading(true, rules);
            }

            // The banner, decorative wall and door readers may accept item classes other than
            // plain BlockItem. Their membership is taken first so the class gate below can let
            // them through.
            boolean nativeBanner = NativeMarketBannerRules.wall(source).isPresent();
            boolean nativeDecorativeWall = NativeMarketDecorativeWallRules.wall(source).isPresent();
            boolean nativeDoor = NativeMarketDoorRules.member(source);
            // Every item not caught by earlier branches must be exactly BlockItem or a member of
            // one of those three families.
            if (source.getClass() != BlockItem.class && !nativeBanner && !nativeDecorativeWall && !nativeDoor) return unknown();
            // This cast assumes the family items are BlockItem subclasses. A ClassCastException
            // would be caught below as unknown.
            Block block = ((BlockItem) source).getBlock();
            boolean copperChest = NativeMarketCopperChestRules.member(block);
            boolean golemStatue = NativeMarketGolemStatueRules.member(block);
            // Only the carved pumpkin and jack o'lantern with exactly CarvedPumpkinBlock take part
            // in golem building.
            boolean golemPumpkin = (source == Items.CARVED_PUMPKIN || source == Items.JACK_O_LANTERN)
                    && block.getClass() == CarvedPumpkinBlock.class;
            // Copper chests are accepted only while their family passes the bounded-family check.
            if (copperChest && !NativeMarketCopperChestRules.boundedFamily(lookup)) return unknown();
            // Exact weathering copper and lantern classes are marked here. Their next and previous
            // oxidation stages become rules further down.
            boolean passiveWeathering = Set.of(WeatheringCopperFullBlock.class,
                    WeatheringCopperBarsBlock.class, WeatheringCopperChainBlock.class,
                    WeatheringCopperGrateBlock.class, WeatheringCopperBulbBlock.class,
                    WeatheringLanternBlock.class, WeatheringCopperSlabBlock.class,
                    WeatheringCopperStairBlock.class, WeatheringCopperTrapDoorBlock.class,
                    WeatheringLightningRodBlock.class).contains(block.getClass());
            // Allowlist of blocks. A block passes if its class is exactly one of the listed simple
            // classes, or it matches one of the named special cases after the set. Composter,
            // crops and stems count only when their default state has level or age 0. Anything
            // else is unknown.
            if (!Set.of(Block.class, RotatedPillarBlock.class, PumpkinBlock.class,
                    FlowerBlock.class, PoweredRailBlock.class, RailBlock.class, DetectorRailBlock.class,
                    WoolCarpetBlock.class, HayBlock.class, HoneyBlock.class, PoweredBlock.class, TransparentBlock.class,
                    StainedGlassBlock.class, IronBarsBlock.class, StainedGlassPaneBlock.class, ChainBlock.class,
                    LanternBlock.class, CopperBulbBlock.class, LadderBlock.class, WaterloggedTransparentBlock.class,
                    SlabBlock.class, StairBlock.class, TrapDoorBlock.class, FenceGateBlock.class, WallBlock.class,
                    FenceBlock.class, GrindstoneBlock.class, LecternBlock.class, LightningRodBlock.class,
                    RedstoneWireBlock.class, SmithingTableBlock.class, TargetBlock.class, TripWireBlock.class,
                    WeightedPressurePlateBlock.class, WallPlaqueBlock.class)
                    .contains(block.getClass())
                    && !(block.getClass() == AnvilBlock.class
                    && Set.of(Blocks.ANVIL, Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL).contains(block))
                    && !(block == Blocks.BARREL && block.getClass() == BarrelBlock.class)
                    && !(block.getClass() == CampfireBlock.class
                    && (block == Blocks.CAMPFIRE || block == Blocks.SOUL_CAMPFIRE))
                    && !(block == Blocks.CHEST && block.getClass() == ChestBlock.class)
                    && !copperChest && !golemPumpkin && !golemStatue && !nativeDoor
                    && !passiveWeathering && !nativeDecorativeWall
                    && !(block == Blocks.HOPPER && block.getClass() == HopperBlock.class)
                    && !(block == Blocks.BELL && block.getClass() == BellBlock.class)
                    && !(block == Blocks.COMPOSTER && block.getClass() == ComposterBlock.class
                    && block.defaultBlockState().getValue(ComposterBlock.LEVEL) == 0)
                    && !(block.getClass() == MushroomBlock.class
                    && (block == Blocks.BROWN_MUSHROOM || block == Blocks.RED_MUSHROOM))
                    && !(((block == Blocks.WHEAT && block.getClass() == CropBlock.class)
                    || (block == Blocks.CARROTS && block.getClass() == CarrotBlock.class)
                    || (block == Blocks.POTATOES && block.getClass() == PotatoBlock.class))
                    && block.defaultBlockState().getValue(CropBlock.AGE) == 0)
                    && !(block.getClass() == StemBlock.class
                    && (block == Blocks.PUMPKIN_STEM || block == Blocks.MELON_STEM)
                    && block.defaultBlockState().getValue(StemBlock.AGE) == 0)
                    && !(nativeBanner && block.getClass() == BannerBlock.class)
                    && block.getClass() != CandleBlock.class
                    && !(block == Blocks.CHISELED_BOOKSHELF && block.getClass() == ChiseledBookShelfBlock.class)
                    && !(block == Blocks.STRAW_BED && block.getClass() == StrawBedBlock.class)
                    && block.getClass() != BedBlock.class
                    && !(block.getClass() == BeehiveBlock.class
                    && (block == Blocks.BEEHIVE || block == Blocks.BEE_NEST))) return unknown();
            // Both the catalog-driven transform reading and the carving reading are always
            // computed for allowed blocks. Either being unsupported rejects the item.
            NativeMarketRecipeRules.Reading transformed = NativeMarketBlockTransformRules.read(
                    item, catalog.definitions(), lookup);
            NativeMarketRecipeRules.Reading carved = NativeMarketBlockTransformRules.carving(item, lookup);
            if (!transformed.supported() || !carved.supported()) return unknown();
            ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>(transformed.rules());
            rules.addAll(carved.rules());
            // Family readers are added in a fixed order: golem pumpkin, golem statue, door, copper
            // chest, weathering, candle, banner, decorative wall, beehive, anvil. Each reader that
            // can fail must succeed.
            if (golemPumpkin) {
                NativeMarketRecipeRules.Reading golems = NativeMarketGolemRules.read(item, lookup);
                if (!golems.supported()) return unknown();
                rules.addAll(golems.rules());
            }
            if (golemStatue) {
                NativeMarketRecipeRules.Reading statue = NativeMarketGolemStatueRules.read(item, lookup);
                if (!statue.supported()) return unknown();
                rules.addAll(statue.rules());
            }
            if (nativeDoor) {
                NativeMarketRecipeRules.Reading door = NativeMarketDoorRules.read(item, lookup);
                if (!door.supported()) return unknown();
                rules.addAll(door.rules());
            }
            if (copperChest) rules.addAll(NativeMarketCopperChestRules.conversions(item));
            if (passiveWeathering) {
                // Both oxidation maps are capped at 256 entries before any neighbor is looked up.
                if (WeatheringCopper.NEXT_BY_BLOCK.get().size() > 256
                        || WeatheringCopper.PREVIOUS_BY_BLOCK.get().size() > 256) return unknown();
                // Up to two rules are added, one for the next oxidation stage and one for the
                // previous. A block at either end of the chain has an empty Optional there and
                // contributes only one rule.
                for (Optional<Block> target : List.of(
                        WeatheringCopper.getNext(block), WeatheringCopper.getPrevious(block))) {
                    if (target.isEmpty()) continue;
                    Block next = target.get();
                    // A neighbor stage must have the same exact block class, a plain BlockItem,
                    // and an item that maps back to that very block. Otherwise the reading is
                    // unknown.
                    if (next.getClass() != block.getClass() || next.asItem() == Items.AIR
                            || next.asItem().getClass() != BlockItem.class
                            || ((BlockItem) next.asItem()).getBlock() != next) return unknown();
                    rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                            BuiltInRegistries.ITEM.getKey(next.asItem()), 1))));
                }
            }
            // Exact CandleBlock passes the allowlist, and its rules come from the candle reader,
            // which also receives the catalog.
            if (block.getClass() == CandleBlock.class) {
                NativeMarketRecipeRules.Reading cake = NativeMarketCandleRules.read(item, lookup, catalog);
                if (!cake.supported()) return unknown();
                rules.addAll(cake.rules());
            }
            if (nativeBanner) {
                NativeMarketRecipeRules.Reading wall = NativeMarketBannerRules.read(item, source, lookup, catalog);
                if (!wall.supported()) return unknown();
                rules.addAll(wall.rules());
            }
            if (nativeDecorativeWall) {
                NativeMarketRecipeRules.Reading wall = NativeMarketDecorativeWallRules.read(item, source, lookup, catalog);
                if (!wall.supported()) return unknown();
                rules.addAll(wall.rules());
            }
            if (block.getClass() == BeehiveBlock.class) {
                NativeMarketRecipeRules.Reading harvest = NativeMarketBeehiveRules.read(item, lookup);
                if (!harvest.supported()) return unknown();
                rules.addAll(harvest.rules());
            }
            if (block.getClass() == AnvilBlock.class) {
                // AnvilBlock.damage gives the next worn state, or null when there is none. A
                // non-null result adds one rule from this anvil to the worn anvil's item.
                BlockState worn = AnvilBlock.damage(block.defaultBlockState());
                if (worn != null) rules.add(single(item, List.of(new MarketAcquisitionBounds.Goods(
                        BuiltInRegistries.ITEM.getKey(worn.getBlock().asItem()), 1))));
            }
            // The compost rule is appended after all block-derived rules.
            if (prototype.has(DataComponents.COMPOSTABLE)) rules.add(compost(item));
            return new NativeMarketRecipeRules.Reading(true, rules);
        } catch (RuntimeException | ReflectiveOperationException unproved) {
            return unknown();
        }
    }

    /**
     * Basic reader for vanilla items whose class is exactly Item, that have a max stack size and
     * carry no block transformer. It yields either no rules or just the compost rule.
     */
    public static NativeMarketRecipeRules.Reading read(Identifier item, DataComponentMap prototype) {
        try {
            // Checks short-circuit in order, so the registry lookup with orElseThrow runs only
            // after containsKey has confirmed the id.
            if (item == null || !item.getNamespace().equals("minecraft") || !BuiltInRegistries.ITEM.containsKey(item)
                    || item.getPath().equals("air") || prototype == null
                    || !prototype.has(DataComponents.MAX_STACK_SIZE)
                    || BuiltInRegistries.ITEM.get(item).orElseThrow().value().getClass() != Item.class
                    || prototype.has(DataComponents.BLOCK_TRANSFORMER)) {
                return unknown();
            }
            // A supported reading with an empty rule list means the item is known but converts
            // into nothing.
            if (!prototype.has(DataComponents.COMPOSTABLE)) {
                return new NativeMarketRecipeRules.Reading(true, List.of());
            }
            return new NativeMarketRecipeRules.Reading(true, List.of(compost(item)));
        } catch (RuntimeException invalid) {
            return unknown();
        }
    }

    /**
     * One item in, one bone meal out. It is used by every branch when the prototype is
     * compostable.
     */
    private static MarketAcquisitionBounds.RecipeConversion compost(Identifier item) {
        return single(item, List.of(new MarketAcquisitionBounds.Goods(
                Identifier.withDefaultNamespace("bone_meal"), 1)));
    }

    // True only if every bucket pickup in the registry behaves like the vanilla ones.
    private static boolean nativeBucketPickups(HolderLookup.Provider lookup) {
        try {
            for (Block block : lookup.lookupOrThrow(Registries.BLOCK)
                    .listElements().map(Holder.Reference::value).toList()) {
                if (!(block instanceof BucketPickup)) continue;
                // The declaring class of pickupBlock shows which implementation a block really
                // uses. Reflection failures, such as the method being absent, fall into the catch
                // and return false.
                Class<?> owner = block.getClass().getMethod(
                        "pickupBlock", LivingEntity.class, LevelAccessor.class,
                        BlockPos.class, BlockState.class).getDeclaringClass();
                // Waterlogged pickups, and the barrier, bubble column and powder snow blocks in
                // their exact vanilla classes, are accepted as they stand.
                if (owner == SimpleWaterloggedBlock.class
                        || (owner == BarrierBlock.class && block == Blocks.BARRIER
                        && block.getClass() == BarrierBlock.class)
                        || (owner == BubbleColumnBlock.class && block == Blocks.BUBBLE_COLUMN
                        && block.getClass() == BubbleColumnBlock.class)
                        || (owner == PowderSnowBlock.class && block == Blocks.POWDER_SNOW
                        && block.getClass() == PowderSnowBlock.class)) {
                    continue;
                }
                // Every other pickup must be exactly LiquidBlock using LiquidBlock's own
                // pickupBlock. Any other owner or subclass fails the whole check.
                if (owner != LiquidBlock.class || block.getClass() != LiquidBlock.class) {
                    return false;
                }
                Fluid fluid = block.defaultBlockState().getFluidState().getType();
                // Liquid blocks must hold water or lava, so a liquid block of any other fluid
                // makes the check false.
                if (fluid != Fluids.WATER && fluid != Fluids.LAVA) return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Builds a rule whose only input slot offers exactly one unit of the given item. The outputs
     * list is passed through as given.
     */
    private static MarketAcquisitionBounds.RecipeConversion single(Identifier item,
            List<MarketAcquisitionBounds.Goods> outputs) {
        MarketAcquisitionBounds.InputChoice input = new MarketAcquisitionBounds.InputChoice(List.of(
                new MarketAcquisitionBounds.Goods(item, 1)));
        return new MarketAcquisitionBounds.RecipeConversion(List.of(input), outputs);
    }

    /**
     * Unsupported reading with no rules. Callers treat it as the answer that nothing could be
     * shown, not as an item with zero conversions.
     */
    private static NativeMarketRecipeRules.Reading unknown() {
        return new NativeMarketRecipeRules.Reading(false, List.of());
    }
}
