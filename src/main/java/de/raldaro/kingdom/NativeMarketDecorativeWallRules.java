/*
 * Decides whether a vanilla item that can be placed either standing or against a wall yields
 * market conversion rules, and builds those rules. wall reads the item's private wall block
 * through a reflected field, which is resolved once when the class loads, and accepts only known
 * vanilla pairs. read then gathers the wall block's variant transforms and its loot-table drops,
 * plus the wither-summon results for the wither skeleton skull. Any check that cannot be proved,
 * and any runtime exception, gives an unsupported reading with no rules rather than a partial one.
 */
package de.raldaro.kingdom;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PlayerHeadItem;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.PiglinWallSkullBlock;
import net.minecraft.world.level.block.PlayerHeadBlock;
import net.minecraft.world.level.block.PlayerWallHeadBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.WitherSkullBlock;
import net.minecraft.world.level.block.WitherWallSkullBlock;
import net.minecraft.world.level.storage.loot.LootTable;

final class NativeMarketDecorativeWallRules {
	/**
	 * Null when the field is missing, is not of type Block or cannot be made accessible; wall then
	 * returns empty for every item.
	 */
	private static final Field WALL = wallField();

	private NativeMarketDecorativeWallRules() {
	}

	// Only exact vanilla standing/wall pairs of known block classes are accepted.
	static Optional<Block> wall(Item source) {
		// The cast below relies on all three accepted item classes being StandingAndWallBlockItem.
		// The exact class tests reject subclasses. Both blocks must map back to this item and be
		// registered under the minecraft namespace before the pair kinds are checked.
		try {
			if (source == null || WALL == null || (source.getClass() != StandingAndWallBlockItem.class
				&& source.getClass() != PlayerHeadItem.class && source.getClass() != HangingSignItem.class))
				return Optional.empty();
			var standing = ((StandingAndWallBlockItem) source).getBlock();
			var wall = (Block) WALL.get(source);
			if (wall == null || standing.asItem() != source || wall.asItem() != source
				|| !BuiltInRegistries.BLOCK.getKey(standing).getNamespace().equals("minecraft")
				|| !BuiltInRegistries.BLOCK.getKey(wall).getNamespace().equals("minecraft"))
				return Optional.empty();
			// Each flag matches one pair kind by exact class. The wither skull needs its own flag
			// because WitherSkullBlock is a subclass, so the exact SkullBlock test in head does
			// not match it.
			var torch = standing.getClass() == TorchBlock.class && wall.getClass() == WallTorchBlock.class
				|| standing.getClass() == RedstoneTorchBlock.class && wall.getClass() == RedstoneWallTorchBlock.class;
			var head = standing.getClass() == SkullBlock.class && wall.getClass() == WallSkullBlock.class
				|| standing.getClass() == SkullBlock.class && wall.getClass() == PiglinWallSkullBlock.class
				|| standing.getClass() == PlayerHeadBlock.class && wall.getClass() == PlayerWallHeadBlock.class;
			var wither = source == Items.WITHER_SKELETON_SKULL && standing == Blocks.WITHER_SKELETON_SKULL
				&& wall == Blocks.WITHER_SKELETON_WALL_SKULL
				&& standing.getClass() == WitherSkullBlock.class
				&& wall.getClass() == WitherWallSkullBlock.class;
			// A skull pair is refused when the two blocks report different skull types, for
			// example a zombie head standing block paired with a skeleton wall skull.
			if (head && ((AbstractSkullBlock) standing).getType()
				!= ((AbstractSkullBlock) wall).getType())
				return Optional.empty();
			// Signs count only when both blocks share the same wood type; hanging signs also
			// require the item itself to be a HangingSignItem.
			var sign = standing.getClass() == StandingSignBlock.class && wall.getClass() == WallSignBlock.class
				&& ((SignBlock) standing).type() == ((SignBlock) wall).type();
			var hanging = source.getClass() == HangingSignItem.class
				&& standing.getClass() == CeilingHangingSignBlock.class
				&& wall.getClass() == WallHangingSignBlock.class
				&& ((SignBlock) standing).type() == ((SignBlock) wall).type();
			return torch || head || wither || sign || hanging ? Optional.of(wall) : Optional.empty();
		} catch (IllegalAccessException | RuntimeException invalid) {
			return Optional.empty();
		}
	}

	/**
	 * Rules are appended in this order: the wall block's variant transforms, then its loot drops,
	 * then the wither results. distinct drops repeated conversions and keeps the first-seen order.
	 * A null lookup or catalog, or an unsupported catalog, short-circuits to unknown.
	 */
	static NativeMarketRecipeRules.Reading read(Identifier item, Item source, HolderLookup.Provider lookup,
		NativeMarketTransformerCatalog.Reading catalog) {
		try {
			var wall = wall(source);
			if (wall.isEmpty() || lookup == null || catalog == null || !catalog.supported())
				return unknown();
			var transforms = NativeMarketBlockTransformRules.readVariant(item, wall.get(), catalog.definitions(),
				lookup);
			if (!transforms.supported())
				return unknown();
			var rules = new ArrayList<>(transforms.rules());
			var key = wall.get().getLootTable();
			// A block with no loot-table key adds no drop rules. A key that the lookup cannot
			// resolve makes the whole reading unknown, and a resolved table equal to
			// LootTable.EMPTY is skipped.
			if (key.isPresent()) {
				var table = lookup.lookupOrThrow(Registries.LOOT_TABLE).get(key.get());
				if (table.isEmpty())
					return unknown();
				if (table.get().value() != LootTable.EMPTY) {
					var loot = NativeMarketDropRules.read(item, table.get().value(), lookup);
					if (!loot.supported())
						return unknown();
					rules.addAll(loot.rules());
				}
			}
			if (source == Items.WITHER_SKELETON_SKULL) {
				var wither = readWither(item, lookup);
				if (!wither.supported())
					return unknown();
				rules.addAll(wither.rules());
			}
			return new NativeMarketRecipeRules.Reading(true, rules.stream().distinct().toList());
		} catch (RuntimeException unproved) {
			return unknown();
		}
	}

	// Summoning a wither consumes the skull and yields its death drops plus a nether star.
	private static NativeMarketRecipeRules.Reading readWither(Identifier item, HolderLookup.Provider lookup) {
		// The summon base tag must hold exactly soul sand and soul soil, with the stream capped at
		// 257 entries before the comparison. Each death outcome becomes one conversion of one
		// skull into that outcome's outputs plus one nether star, so three outcomes give three
		// rules. With no outcomes, a single skull-to-star conversion is made.
		try {
			var body = lookup.lookupOrThrow(Registries.BLOCK).get(BlockTags.WITHER_SUMMON_BASE_BLOCKS).orElseThrow();
			if (!body.stream().limit(257).map(Holder::value).collect(Collectors.toSet())
				.equals(Set.of(Blocks.SOUL_SAND, Blocks.SOUL_SOIL)))
				return unknown();
			var key = EntityTypes.WITHER.getDefaultLootTable().orElseThrow();
			var death = NativeMarketDropRules.readEntityDeath(item,
				lookup.lookupOrThrow(Registries.LOOT_TABLE).get(key).orElseThrow().value(), lookup);
			if (!death.supported())
				return unknown();
			var rules = new ArrayList<MarketAcquisitionBounds.RecipeConversion>();
			var input = List.of(new MarketAcquisitionBounds.InputChoice(
				List.of(new MarketAcquisitionBounds.Goods(item, 1))));
			var star = new MarketAcquisitionBounds.Goods(
				BuiltInRegistries.ITEM.getKey(Items.NETHER_STAR), 1);
			if (death.rules().isEmpty())
				rules.add(new MarketAcquisitionBounds.RecipeConversion(input, List.of(star)));
			else
				for (var outcome : death.rules()) {
					var outputs = new ArrayList<>(outcome.outputs());
					outputs.add(star);
					rules.add(new MarketAcquisitionBounds.RecipeConversion(input, outputs));
				}
			return new NativeMarketRecipeRules.Reading(true, rules);
		} catch (RuntimeException invalid) {
			return unknown();
		}
	}

	/**
	 * The field is looked up by its declared name wallBlock. trySetAccessible returns false
	 * instead of throwing when access is denied, which gives null.
	 */
	private static Field wallField() {
		try {
			var field = StandingAndWallBlockItem.class.getDeclaredField("wallBlock");
			return field.getType() == Block.class && field.trySetAccessible() ? field : null;
		} catch (ReflectiveOperationException | RuntimeException unavailable) {
			return null;
		}
	}

	/**
	 * Shared failure value: unsupported, with an empty rule list.
	 */
	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}
}
