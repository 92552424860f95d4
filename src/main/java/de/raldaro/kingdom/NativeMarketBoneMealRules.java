/*
 * Works out which item identities bone meal can bring into being, as market conversions that keep
 * the bone meal and add one unit of each output. Both entry points first check that the item is
 * vanilla bone meal. They then collect identities into one insertion-ordered set: through water
 * for underwater blocks and, in the full reading, through land for every bonemealable block. Each
 * block's drops are read from its loot table after apply_bonus counts are flattened. Any unmatched
 * block, oversized registry or tag, or failed lookup throws, and both entry points turn that into
 * an unsupported, empty reading.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseCoralFanBlock;
import net.minecraft.world.level.block.BaseCoralPlantBlock;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.BaseCoralWallFanBlock;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CarrotBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CoralFanBlock;
import net.minecraft.world.level.block.CoralPlantBlock;
import net.minecraft.world.level.block.CoralWallFanBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.PotatoBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.TorchflowerCropBlock;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

final class NativeMarketBoneMealRules {
	private NativeMarketBoneMealRules() {}

	/**
	 * The result is supported only when every bonemealable block in the registry is matched by
	 * land; one unmatched block throws and makes the whole reading unsupported, never partial.
	 */
	static NativeMarketRecipeRules.Reading read(Identifier item, HolderLookup.Provider provider) {
		try {
			if (!root(item) || provider == null)
				return unknown();
			var produced = new LinkedHashSet<Identifier>();
			water(item, provider, produced);
			// Taking at most 4097 entries lets the size test spot a registry of more than 4096
			// blocks without listing all of it: 4096 entries pass, 4097 return unknown.
			var blocks = provider.lookupOrThrow(Registries.BLOCK).listElements().limit(4097).toList();
			if (blocks.size() > 4096)
				return unknown();
			for (var entry : blocks) {
				var block = entry.value();
				if (!(block instanceof BonemealableBlock))
					continue;
				land(item, block, provider, produced);
			}
			return retained(item, produced);
		} catch (ReflectiveOperationException | RuntimeException invalid) {
			return unknown();
		}
	}

	/**
	 * Dispatches on the block's exact runtime class, so subclasses of the listed crop types fall
	 * through to the throwing branch; each branch adds to the shared produced set.
	 */
	static void land(
		Identifier item, Block block, HolderLookup.Provider provider, Set<Identifier> produced
	) {
		var type = block.getClass();
		if (Set.of(CropBlock.class, CarrotBlock.class, PotatoBlock.class,
			BeetrootBlock.class, CocoaBlock.class, TallFlowerBlock.class, FlowerBedBlock.class)
			.contains(type)) {
			loot(item, block, provider, produced);
		} else if (block == Blocks.TORCHFLOWER_CROP && type == TorchflowerCropBlock.class) {
			loot(item, block, provider, produced);
			loot(item, Blocks.TORCHFLOWER, provider, produced);
		} else if (block == Blocks.SWEET_BERRY_BUSH && type == SweetBerryBushBlock.class) {
			loot(item, block, provider, produced);
			// The bush's harvest interaction table is read on its own; it must be supported, and
			// every output of its rules joins the set.
			var key = BuiltInLootTables.HARVEST_SWEET_BERRY_BUSH;
			var table = provider.lookupOrThrow(Registries.LOOT_TABLE).get(key)
				.orElseThrow().value();
			var berry = NativeMarketDropRules.readInteraction(item, table, provider);
			if (!berry.supported())
				throw new IllegalArgumentException("Unproved berry interaction harvest");
			for (var rule : berry.rules())
				for (var goods : rule.outputs())
					produced.add(goods.item());
		} else if (block == Blocks.SEAGRASS && type == SeagrassBlock.class) {
			// Fertilized seagrass is credited with the tall seagrass loot instead of its own.
			loot(item, Blocks.TALL_SEAGRASS, provider, produced);
		} else {
			throw new IllegalArgumentException("Unproved fertilizer target: "
				+ BuiltInRegistries.BLOCK.getKey(block));
		}
	}

	/**
	 * Same checks and result shape as read, but only the underwater sources are covered, so land
	 * blocks never make this reading unsupported.
	 */
	static NativeMarketRecipeRules.Reading readWater(
		Identifier item, HolderLookup.Provider provider
	) {
		try {
			if (!root(item) || provider == null)
				return unknown();
			var produced = new LinkedHashSet<Identifier>();
			water(item, provider, produced);
			return retained(item, produced);
		} catch (ReflectiveOperationException | RuntimeException invalid) {
			return unknown();
		}
	}

	static void water(
		Identifier item, HolderLookup.Provider provider, Set<Identifier> produced
	) throws ReflectiveOperationException {
		// The ordered set means a block that appears in both tags is checked and looted only once.
		var blocks = new LinkedHashSet<Block>();
		blocks.add(Blocks.SEAGRASS);
		blocks.add(Blocks.TALL_SEAGRASS);
		var registry = provider.lookupOrThrow(Registries.BLOCK);
		for (var tag : List.of(BlockTags.WALL_CORALS, BlockTags.UNDERWATER_BONEMEALS)) {
			var named = registry.get(tag).orElseThrow();
			// Reads at most 257 members per tag, so a tag with more than 256 throws instead of
			// being silently truncated.
			var entries = named.stream().limit(257).toList();
			if (entries.size() > 256)
				throw new IllegalArgumentException("Unbounded underwater tag");
			for (var entry : entries)
				blocks.add(entry.value());
		}
		for (var block : List.copyOf(blocks)) {
			var type = block.getClass();
			// Exact class test: subclasses of the listed seagrass and coral types are rejected.
			if (!Set.of(Block.class, SeagrassBlock.class, TallSeagrassBlock.class,
				CoralPlantBlock.class, CoralFanBlock.class, CoralWallFanBlock.class,
				BaseCoralPlantBlock.class, BaseCoralPlantTypeBlock.class,
				BaseCoralFanBlock.class, BaseCoralWallFanBlock.class).contains(type))
				throw new IllegalArgumentException("Unproved underwater block callback");
			var id = BuiltInRegistries.BLOCK.getKey(block);
			// The block needs a minecraft-namespace key whose lookup in the provider's block
			// registry returns this same instance.
			if (id == null || !id.getNamespace().equals("minecraft")
				|| registry.get(ResourceKey.create(Registries.BLOCK, id)).orElseThrow().value() != block)
				throw new IllegalArgumentException("Foreign underwater block identity");
			if (Set.of(CoralPlantBlock.class, CoralFanBlock.class, CoralWallFanBlock.class)
				.contains(type)) {
				// Living corals decay into the block held in their private "deadBlock" field.
				var field = type.getDeclaredField("deadBlock");
				// The field is private, so access is opened first; if the field is absent, the
				// NoSuchFieldException is caught by read or readWater.
				field.setAccessible(true);
				var dead = (Block) field.get(block);
				// The decayed block must be a dead coral class and pass the same identity check as
				// its living form.
				if (dead == null || !Set.of(BaseCoralPlantBlock.class,
					BaseCoralPlantTypeBlock.class, BaseCoralFanBlock.class,
					BaseCoralWallFanBlock.class).contains(dead.getClass()))
					throw new IllegalArgumentException("Unproved dead coral callback");
				var deadId = BuiltInRegistries.BLOCK.getKey(dead);
				if (deadId == null || !deadId.getNamespace().equals("minecraft")
					|| registry.get(ResourceKey.create(Registries.BLOCK, deadId)).orElseThrow().value() != dead)
					throw new IllegalArgumentException("Missing dead coral identity");
				loot(item, dead, provider, produced);
			}
			loot(item, block, provider, produced);
		}
	}

	/**
	 * Adds the block's own item and every loot output to produced. A block with no loot table key,
	 * or a key the provider lacks, throws through orElseThrow; the empty table counts as a
	 * supported harvest with no rules.
	 */
	private static void loot(
		Identifier item, Block block, HolderLookup.Provider provider, Set<Identifier> produced
	) {
		var key = block.getLootTable().orElseThrow();
		var table = provider.lookupOrThrow(Registries.LOOT_TABLE).get(key).orElseThrow().value();
		var harvest = new NativeMarketRecipeRules.Reading(true, List.of());
		if (table != LootTable.EMPTY) {
			if (table.getClass() != LootTable.class)
				throw new IllegalArgumentException("Foreign fertilizer loot");
			// The table is serialized to JSON with registry-aware ops, so that count bonuses can
			// be rewritten before NativeMarketDropRules reads the tree.
			var encoded = LootTable.DIRECT_CODEC.encodeStart(
				RegistryOps.create(JsonOps.INSTANCE, provider), table).getOrThrow();
			// Each table gets a fresh budget of 4096 nodes, which the recursion shares through the
			// one-element array.
			countOnlyBonuses(encoded, 0, new int[] { 4096 });
			harvest = NativeMarketDropRules.read(item, encoded);
		}
		if (!harvest.supported())
			throw new IllegalArgumentException("Unproved fertilizer harvest");
		if (block.asItem() != Items.AIR)
			produced.add(BuiltInRegistries.ITEM.getKey(block.asItem()));
		for (var rule : harvest.rules())
			for (var goods : rule.outputs())
				produced.add(goods.item());
		// The check runs after each block, so the shared set may hold at most 1024 identities; the
		// 1025th throws.
		if (produced.size() > 1024)
			throw new IllegalArgumentException("Unbounded fertilizer identities");
	}

	// Replaces known apply_bonus functions with a fixed count of one, within depth and node limits.
	static void countOnlyBonuses(JsonElement value, int depth, int[] budget) {
		// The root sits at depth 0 and every visited element, primitives included, spends one
		// unit, so a node at depth 33 or the 4097th node overall throws.
		if (depth > 32 || --budget[0] < 0)
			throw new IllegalArgumentException("Unbounded fertilizer loot tree");
		if (value.isJsonArray()) {
			for (var child : value.getAsJsonArray())
				countOnlyBonuses(child, depth + 1, budget);
		} else if (value.isJsonObject()) {
			var object = value.getAsJsonObject();
			if (object.has("type") && object.get("type").isJsonPrimitive()
				&& object.get("type").getAsString().equals("minecraft:apply_bonus")) {
				// The rewrite is allowed only with no keys beyond these five, a parseable
				// enchantment and one of the three formulas; any other apply_bonus throws.
				if (!Set.of("type", "enchantment", "formula", "parameters", "condition")
					.containsAll(object.keySet()) || !object.has("enchantment")
					|| Identifier.tryParse(object.get("enchantment").getAsString()) == null
					|| !object.has("formula") || !Set.of("minecraft:ore_drops",
					"minecraft:uniform_bonus_count", "minecraft:binomial_with_bonus_count")
					.contains(object.get("formula").getAsString()))
					throw new IllegalArgumentException("Unproved count bonus");
				// The condition is captured and put back, so a conditional bonus stays conditional
				// after the rewrite.
				var condition = object.get("condition");
				object.remove("enchantment");
				object.remove("formula");
				object.remove("parameters");
				// Overwriting type turns the node into set_count with a fixed count of one that no
				// longer depends on an enchantment level.
				object.addProperty("type", "minecraft:set_count");
				object.addProperty("count", 1);
				if (condition != null)
					object.add("condition", condition);
			}
			// Recursion runs after the rewrite, so the new count and the kept condition are walked
			// too and charged to the budget.
			for (var entry : object.entrySet())
				countOnlyBonuses(entry.getValue(), depth + 1, budget);
		}
	}

	/**
	 * Builds one conversion per identity, sorted by identifier. For an output X, one bone meal
	 * goes in and comes out again together with one X, so the bone meal is never consumed. An
	 * empty set gives a supported reading with no conversions.
	 */
	private static NativeMarketRecipeRules.Reading retained(
		Identifier item, Set<Identifier> produced
	) {
		var input = new MarketAcquisitionBounds.InputChoice(
			List.of(new MarketAcquisitionBounds.Goods(item, 1)));
		return new NativeMarketRecipeRules.Reading(true, produced.stream().sorted()
			.map(output -> new MarketAcquisitionBounds.RecipeConversion(
				List.of(input), List.of(new MarketAcquisitionBounds.Goods(item, 1),
					new MarketAcquisitionBounds.Goods(output, 1)))).toList());
	}

	private static boolean root(Identifier item) {
		// Accepts only the registry key of Items.BONE_MEAL, and only while that item's class is
		// exactly BoneMealItem; null fails.
		return item != null && item.equals(BuiltInRegistries.ITEM.getKey(Items.BONE_MEAL))
			&& Items.BONE_MEAL.getClass() == BoneMealItem.class;
	}

	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}
}
