/*
 * Turns a standing banner item into market conversion rules by way of its wall banner block. wall
 * reads the wall block out of the item through a reflected private field. It accepts the block
 * only when the item, the standing block and the wall block form one exact, same-coloured set in
 * the minecraft namespace. read then feeds that wall block to
 * NativeMarketBlockTransformRules.readVariant and adds the wall block's loot drops, so a gap in
 * either step makes the whole reading unsupported rather than partial.
 */
package de.raldaro.kingdom;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.storage.loot.LootTable;

public final class NativeMarketBannerRules {
    /**
     * Resolved once when the class loads; null when the field is missing, is not of type Block or
     * cannot be made accessible, and then wall returns empty for every item.
     */
    private static final Field WALL = wallField();

    private NativeMarketBannerRules() {
    }

    /**
     * Subclasses of BannerItem are refused by the exact class test, and any reflective or runtime
     * failure gives empty instead of propagating.
     */
    static Optional<Block> wall(Item source) {
        try {
            if (source == null || source.getClass() != BannerItem.class || WALL == null) return Optional.empty();
            var standing = ((BannerItem) source).getBlock();
            var wall = (Block) WALL.get(source);
            // Both blocks must be the exact banner classes, map back to this same item and share
            // one colour, so a white banner item holding a red wall block would be refused.
            if (standing.getClass() != BannerBlock.class
                || wall == null
                || wall.getClass() != WallBannerBlock.class
                || standing.asItem() != source
                || wall.asItem() != source
                || ((BannerBlock) standing).getColor() != ((WallBannerBlock) wall).getColor()
                || !BuiltInRegistries.BLOCK.getKey(standing).getNamespace().equals("minecraft")
                || !BuiltInRegistries.BLOCK.getKey(wall).getNamespace().equals("minecraft")) return Optional.empty();
            return Optional.of(wall);
        } catch (IllegalAccessException | RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    /**
     * The wall block, not the standing block, is the input handed to the transform reading.
     */
    static NativeMarketRecipeRules.Reading read(
        Identifier item,
        Item source,
        HolderLookup.Provider lookup,
        NativeMarketTransformerCatalog.Reading catalog
    ) {
        try {
            var wall = wall(source);
            // A missing wall block, lookup or catalog, or a catalog that is not supported, all
            // give the unsupported reading with no rules.
            if (wall.isEmpty() || lookup == null || catalog == null || !catalog.supported()) return unknown();
            var transforms = NativeMarketBlockTransformRules.readVariant(
                item,
                wall.get(),
                catalog.definitions(),
                lookup
            );
            if (!transforms.supported()) return unknown();
            var rules = new ArrayList<>(transforms.rules());
            // A block without a loot-table key contributes only its transform rules; a key that
            // the lookup cannot resolve makes the reading unsupported.
            var key = wall.get().getLootTable();
            if (key.isPresent()) {
                var table = lookup.lookupOrThrow(Registries.LOOT_TABLE).get(key.get());
                if (table.isEmpty()) return unknown();
                // The shared empty table adds no drops, so it is skipped rather than read.
                if (table.get().value() != LootTable.EMPTY) {
                    var loot = NativeMarketDropRules.read(item, table.get().value(), lookup);
                    if (!loot.supported()) return unknown();
                    rules.addAll(loot.rules());
                }
            }
            // Transform rules and drop rules can coincide, so duplicates are removed while
            // first-seen order is kept.
            return new NativeMarketRecipeRules.Reading(
                true,
                rules.stream().distinct().toList()
            );
        } catch (RuntimeException unproved) {
            // Any runtime failure, including lookupOrThrow when the loot registry is absent, is
            // reported as unsupported.
            return unknown();
        }
    }

    private static Field wallField() {
        try {
            var field = StandingAndWallBlockItem.class.getDeclaredField("wallBlock");
            // trySetAccessible returns false instead of throwing when access is refused, so a
            // refused field also ends as null.
            return field.getType() == Block.class && field.trySetAccessible() ? field : null;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    private static NativeMarketRecipeRules.Reading unknown() {
        return new NativeMarketRecipeRules.Reading(false, List.of());
    }
}
