/*
 * Builds market source snapshots for the shop from purchasable offers, server recipes, block loot
 * tables and each item's default components. The server entry points run only on the server thread
 * and only when the shop catalog covers the current offers. They then collect registries, recipes
 * and item prototypes and pass them to package-visible overloads that take plain collections and
 * functions. Recipe readings are rejected if a recipe's JSON encoding carries a listed payload
 * component. Per-item conversions come from consumption, block-loot and direct-use rules. Most
 * failures and unsupported readings give a held snapshot instead of an exception.
 */
package de.raldaro.kingdom;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.raldaro.shop.ShopSupplementalCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Bees;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CarrotBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.PotatoBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.StrawBedBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.storage.loot.LootTable;

public final class NativeMarketSourceBuilder {

	// Component paths that make an encoded recipe unsafe to read.
	private static final java.util.Set<String> PAYLOADS = Set.of("use_remainder", "consumable",
			"container", "container_loot", "bundle_contents", "pot_decorations", "block_entity_data",
			"entity_data", "bucket_entity_data", "block_transformer", "compostable", "bees",
			"block_state", "cushion/color", "charged_projectiles", "enchantments",
			"writable_book_content", "sign_text_front", "sign_text_back");

	private NativeMarketSourceBuilder() {
	}

	/**
	 * Returns held() off the server thread. Item prototypes are looked up in the built-in item
	 * registry, where an unknown id throws inside the try and also ends in held().
	 */
	public static MarketSourceClosure.Snapshot buildRegional(MinecraftServer server) {
		if (server == null || !server.isSameThread()) {
			return held();
		}
		try {
			if (!ShopSupplementalCatalog.coversCurrentOffers()) {
				return held();
			}
			HolderLookup.Provider lookup = server.reloadableRegistries().lookup();
			Function<Identifier, DataComponentMap> prototypes = item -> BuiltInRegistries.ITEM
					.get(item).orElseThrow().components();
			return buildRegional(MarketSourceClosure.catalogAcquisitions(),
					server.getRecipeManager().getRecipes().stream().map(holder -> holder.value())
							.toList(),
					lookup, prototypes);
		} catch (RuntimeException unavailable) {
			return held();
		}
	}

	/**
	 * Takes four steps in order. It reads every distinct purchased item, then the transformer
	 * catalog, then all recipes, then a buyback credit for each regional target. If any item
	 * reading is unsupported, the whole result is held(item) for that item. If the transformers or
	 * recipes are unsupported, the result is held().
	 */
	static MarketSourceClosure.Snapshot buildRegional(
			List<MarketAcquisitionBounds.Acquisition> purchases,
			Collection<? extends Recipe<?>> recipes, HolderLookup.Provider lookup,
			Function<Identifier, DataComponentMap> prototypes) {
		try {
			HashMap<Identifier, NativeMarketRecipeRules.Reading> paidLoot = new HashMap<>();
			HashMap<Identifier, NativeMarketRecipeRules.Reading> freshGrainLoot = new HashMap<>();
			List<MarketAcquisitionBounds.RecipeConversion> paidConsumption = new ArrayList<>();
			// Distinct output items from all purchases, so an item sold by several offers is read
			// only once.
			for (Identifier item : purchases.stream()
					.flatMap(a -> a.outputs().stream()).map(MarketAcquisitionBounds.Goods::item)
					.distinct().toList()) {
				NativeMarketRecipeRules.Reading consumed = NativeMarketConsumptionRules.read(item,
						prototypes.apply(item));
				if (!consumed.supported()) {
					return held(item);
				}
				paidConsumption.addAll(consumed.rules());
				Item nativeItem = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
				// Non-block items, and blocks with no loot table key, add only their consumption
				// rules.
				if (!(nativeItem instanceof BlockItem placed)
						|| placed.getBlock().getLootTable().isEmpty()) {
					continue;
				}
				var table = lookup.lookupOrThrow(Registries.LOOT_TABLE)
						.get(placed.getBlock().getLootTable().orElseThrow());
				if (table.isEmpty()) {
					return held(item);
				}
				var data = LootTable.DIRECT_CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE,
						lookup), table.get().value()).getOrThrow();
				// Called with depth 0 and a one-slot budget of 4096; any RuntimeException it
				// raises reaches the outer catch and yields held().
				NativeMarketBoneMealRules.countOnlyBonuses(data, 0, new int[] { 4096 });
				NativeMarketRecipeRules.Reading loot = NativeMarketDropRules.read(item, data);
				if (!loot.supported()) {
					return held(item);
				}
				paidLoot.put(item, loot);
				var block = placed.getBlock();
				var state = prototypes.apply(item).get(DataComponents.BLOCK_STATE);
				// Matches exact classes through getClass(), so a subclass of CropBlock is not
				// included. Only prototypes with no block state, or the empty one, qualify.
				if ((state == null || state == BlockItemStateProperties.EMPTY)
						&& java.util.Set.of(CropBlock.class, CarrotBlock.class, PotatoBlock.class,
								StemBlock.class)
								.contains(block.getClass())) {
					// The drop reading is taken at the block's default state. Grain targets use it
					// in place of the ordinary loot reading.
					freshGrainLoot.put(item, NativeMarketDropRules.readAtState(item,
							table.get().value(), lookup, block.defaultBlockState()));
				}
			}
			var transformers = NativeMarketTransformerCatalog.read(lookup,
					BuiltInRegistries.ITEM.keySet(), prototypes);
			if (!transformers.supported()) {
				return held();
			}
			NativeMarketRecipeRules.Reading reading = readRecipes(recipes, lookup);
			if (!reading.supported()) {
				return held();
			}
			// Stays true when no beehive or bee nest is purchased. Otherwise it stays true only if
			// every purchased hive yields a supported additional reading.
			boolean emptyHives = true;
			for (Identifier hive : purchases.stream().flatMap(a -> a.outputs().stream())
					.map(MarketAcquisitionBounds.Goods::item).distinct()
					.filter(candidate -> candidate.getNamespace().equals("minecraft") && java.util.Set
							.of("beehive", "bee_nest").contains(candidate.getPath()))
					.toList()) {
				var proof = additional(hive, lookup, prototypes.apply(hive),
						root -> NativeMarketDirectUseRules.read(root, prototypes.apply(root), lookup,
								transformers));
				if (!proof.supported()) {
					emptyHives = false;
				}
			}
			TreeMap<Identifier, Long> credits = new TreeMap<>();
			// A target gets no credit when something paid could feed its family from outside. That
			// happens if a paid loot reading for a non-family item is unsupported or outputs a
			// family item, or if a consumption rule does not conserve the family.
			for (String target : NativeRegionalBuybackSources.TARGETS) {
				if ((target.equals("honey_bottle") || target.equals("honeycomb")) && !emptyHives) {
					continue;
				}
				Map<Identifier, Integer> family = NativeRegionalBuybackSources.family(target);
				// Example: target family {X}, and purchased block Y drops X. Y is outside the
				// family and its loot outputs X, so incoming is true and the target is skipped.
				boolean incoming = paidLoot.entrySet().stream().anyMatch(e -> {
					if (family.containsKey(e.getKey())) {
						return false;
					}
					// For grain targets the default-state reading replaces the ordinary one when
					// it exists. Other items keep their ordinary reading.
					var actual = NativeRegionalBuybackSources.grain(target)
							? freshGrainLoot.getOrDefault(e.getKey(), e.getValue())
							: e.getValue();
					return !actual.supported()
							|| actual.rules().stream().flatMap(r -> r.outputs().stream())
									.anyMatch(g -> family.containsKey(g.item()));
				});
				incoming |= paidConsumption.stream()
						.anyMatch(r -> !NativeRegionalBuybackSources.conserves(r, family));
				if (incoming) {
					continue;
				}
				var credit = NativeRegionalBuybackSources.credit(target, purchases, reading,
						candidate -> additional(candidate, lookup, prototypes.apply(candidate),
								root -> NativeMarketDirectUseRules.read(root, prototypes.apply(root),
										lookup, transformers)));
				if (credit.isPresent()) {
					// Credits are keyed by the target name in the minecraft namespace. The TreeMap
					// keeps them sorted by id.
					credits.put(Identifier.withDefaultNamespace(target), credit.getAsLong());
				}
			}
			return MarketSourceClosure.reviewed(credits);
		} catch (RuntimeException missing) {
			return held();
		}
	}

	/**
	 * Builds a closure that only involves coal and coal blocks, where a block counts as 9 coal. It
	 * is held if any offer sells either coal ore, or if a coal-producing recipe has foreign
	 * outputs or inputs, or yields more coal-equivalent than it consumes.
	 */
	static MarketSourceClosure.Snapshot regional(
			List<MarketAcquisitionBounds.Acquisition> acquisitions,
			NativeMarketRecipeRules.Reading reading,
			Function<Identifier, NativeMarketRecipeRules.Reading> uses) {
		if (acquisitions == null || reading == null || !reading.supported() || uses == null) {
			return held();
		}
		Identifier coal = Identifier.withDefaultNamespace("coal");
		Identifier block = Identifier.withDefaultNamespace("coal_block");
		Identifier ore = Identifier.withDefaultNamespace("coal_ore");
		Identifier deep = Identifier.withDefaultNamespace("deepslate_coal_ore");
		Set<Identifier> scope = Set.of(coal, block);
		Set<Identifier> inputs = Set.of(coal, block, ore, deep);
		if (acquisitions.stream().flatMap(a -> a.outputs().stream())
				.anyMatch(g -> g.item().equals(ore) || g.item().equals(deep))) {
			return held();
		}
		ArrayList<MarketAcquisitionBounds.RecipeConversion> recipes = new ArrayList<>();
		for (var recipe : reading.rules()) {
			// Recipes that produce neither coal nor coal blocks are ignored, not rejected.
			if (recipe.outputs().stream().noneMatch(g -> scope.contains(g.item()))) {
				continue;
			}
			if (recipe.outputs().stream().anyMatch(g -> !scope.contains(g.item()))
					|| recipe.inputs().stream().flatMap(c -> c.choices().stream())
							.anyMatch(g -> !inputs.contains(g.item()))) {
				return held();
			}
			// Example: 9 coal into 1 block gives output 9 and input 9, so it is kept; a recipe
			// turning 1 coal into 2 coal gives 2 > 1 and makes the whole result held(). Ores count
			// as 1.
			long output = recipe.outputs().stream()
					.mapToLong(g -> g.quantity() * (g.item().equals(block) ? 9L : 1L)).sum();
			// Each input slot is charged at its cheapest choice in coal-equivalent; a slot with no
			// choices counts 0.
			long input = recipe.inputs().stream()
					.mapToLong(c -> c.choices().stream()
							.mapToLong(g -> g.quantity() * (g.item().equals(block) ? 9L : 1L))
							.min().orElse(0L))
					.sum();
			if (output > input) {
				return held();
			}
			recipes.add(recipe);
		}
		// Keeps only offers that sell coal or blocks, with their price and only those outputs.
		var sources = acquisitions.stream()
				.filter(a -> a.outputs().stream().anyMatch(g -> scope.contains(g.item())))
				.map(a -> new MarketAcquisitionBounds.Acquisition(a.price(),
						a.outputs().stream().filter(g -> scope.contains(g.item()))
								.toList()))
				.toList();
		// Direct uses are consulted only for coal and coal blocks; every other item reads as
		// unknown.
		return MarketSourceClosure.build(sources,
				new NativeMarketRecipeRules.Reading(true, recipes),
				item -> scope.contains(item) ? uses.apply(item) : unknown());
	}

	/**
	 * Same guards as buildRegional. The transformer catalog is read once and captured in the
	 * direct-use function passed to the overload.
	 */
	public static MarketSourceClosure.Snapshot build(MinecraftServer server) {
		if (server == null || !server.isSameThread()) {
			return held();
		}
		try {
			if (!ShopSupplementalCatalog.coversCurrentOffers()) {
				return held();
			}
			HolderLookup.Provider lookup = server.reloadableRegistries().lookup();
			List<? extends Recipe<?>> recipes = server.getRecipeManager().getRecipes().stream()
					.map(holder -> holder.value()).toList();
			Function<Identifier, DataComponentMap> prototypes = item -> BuiltInRegistries.ITEM
					.get(item).orElseThrow().components();
			var transformers = NativeMarketTransformerCatalog.read(lookup,
					BuiltInRegistries.ITEM.keySet(), prototypes);
			if (!transformers.supported()) {
				return held();
			}
			return build(MarketSourceClosure.catalogAcquisitions(), recipes, lookup, prototypes,
					item -> NativeMarketDirectUseRules.read(item, prototypes.apply(item), lookup,
							transformers));
		} catch (RuntimeException missing) {
			return held();
		}
	}

	/**
	 * The recipe reading is unknown when prototypes or directUses is null. Each item's extra
	 * conversions come from additional().
	 */
	public static MarketSourceClosure.Snapshot build(
			List<MarketAcquisitionBounds.Acquisition> acquisitions,
			Collection<? extends Recipe<?>> recipes, HolderLookup.Provider lookup,
			Function<Identifier, DataComponentMap> prototypes,
			Function<Identifier, NativeMarketRecipeRules.Reading> directUses) {
		NativeMarketRecipeRules.Reading reading = prototypes == null || directUses == null ? unknown() : readRecipes(recipes, lookup);
		return MarketSourceClosure.build(acquisitions, reading,
				item -> additional(item, lookup, prototypes.apply(item), directUses));
	}

	/**
	 * Returns unknown for null recipes, a null lookup, more than 4096 recipes, or any
	 * RuntimeException. A supported reading is also dropped if any recipe's encoded JSON fails the
	 * payload scan.
	 */
	static NativeMarketRecipeRules.Reading readRecipes(Collection<? extends Recipe<?>> recipes,
			HolderLookup.Provider lookup) {
		NativeMarketRecipeRules.Reading reading = unknown();
		try {
			if (recipes != null && recipes.size() <= 4096 && lookup != null) {
				List<? extends Recipe<?>> frozen = List.copyOf(recipes);
				RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, lookup);
				// One budget is shared by all recipes, so 500,000 visited JSON elements is the
				// total over the whole scan.
				var budget = new Budget();
				reading = NativeMarketRecipeRules.readAll(frozen, lookup);
				// allMatch stops at the first recipe whose payload scan fails.
				if (reading.supported()
						&& !frozen.stream().allMatch(recipe -> safePayloads(
								Recipe.DIRECT_CODEC.encodeStart(ops, recipe).getOrThrow(), 0,
								budget)))
					reading = unknown();
			}
		} catch (RuntimeException invalid) {
			reading = unknown();
		}
		return reading;
	}

	/**
	 * Rejects items whose default components carry contents, such as non-empty sign text, charged
	 * projectiles, containers, bees, bundles or entity data. A non-empty block state is also
	 * rejected unless the beehive or golem statue rules accept it. It then gathers writable-book,
	 * consumption, block-loot and direct-use conversions.
	 */
	private static NativeMarketRecipeRules.Reading additional(Identifier item,
			HolderLookup.Provider lookup, DataComponentMap prototype,
			Function<Identifier, NativeMarketRecipeRules.Reading> directUses) {
		if (prototype == null
				|| (prototype.has(DataComponents.SIGN_TEXT_FRONT)
						&& prototype.get(DataComponents.SIGN_TEXT_FRONT) != SignText.EMPTY)
				|| (prototype.has(DataComponents.SIGN_TEXT_BACK)
						&& prototype.get(DataComponents.SIGN_TEXT_BACK) != SignText.EMPTY)
				|| (prototype.has(DataComponents.CHARGED_PROJECTILES)
						&& !prototype.get(DataComponents.CHARGED_PROJECTILES).isEmpty())
				|| (prototype.has(DataComponents.CONTAINER)
						&& prototype.get(DataComponents.CONTAINER) != ItemContainerContents.EMPTY)
				|| prototype.has(DataComponents.CONTAINER_LOOT)
				|| (prototype.has(DataComponents.BEES)
						&& prototype.get(DataComponents.BEES) != Bees.EMPTY)
				|| (prototype.has(DataComponents.BLOCK_STATE)
						&& prototype.get(DataComponents.BLOCK_STATE) != BlockItemStateProperties.EMPTY
						&& !NativeMarketBeehiveRules.safePlacement(item,
								prototype.get(DataComponents.BLOCK_STATE))
						&& !NativeMarketGolemStatueRules.safePlacement(item,
								prototype.get(DataComponents.BLOCK_STATE)))
				|| (prototype.has(DataComponents.BUNDLE_CONTENTS)
						&& prototype.get(DataComponents.BUNDLE_CONTENTS) != BundleContents.EMPTY)
				|| prototype.has(DataComponents.POT_DECORATIONS)
				|| prototype.has(DataComponents.BLOCK_ENTITY_DATA)
				|| prototype.has(DataComponents.ENTITY_DATA)
				|| prototype.has(DataComponents.BUCKET_ENTITY_DATA)) {
			return unknown();
		}
		ArrayList<MarketAcquisitionBounds.RecipeConversion> rules = new ArrayList<>();
		// A writable book counts as converting one of itself into one written book.
		if (prototype.has(DataComponents.WRITABLE_BOOK_CONTENT)) {
			rules.add(new MarketAcquisitionBounds.RecipeConversion(List.of(
					new MarketAcquisitionBounds.InputChoice(
							List.of(new MarketAcquisitionBounds.Goods(item, 1)))),
					List.of(new MarketAcquisitionBounds.Goods(
							BuiltInRegistries.ITEM.getKey(Items.WRITTEN_BOOK),
							1))));
		}
		// Each append() failure discards everything gathered so far and returns unknown.
		if (!append(rules, NativeMarketConsumptionRules.read(item, prototype))) {
			return unknown();
		}
		Item nativeItem = BuiltInRegistries.ITEM.get(item).orElseThrow().value();
		if (nativeItem instanceof BlockItem blockItem) {
			Optional<ResourceKey<LootTable>> key = blockItem.getBlock().getLootTable();
			if (key.isPresent()) {
				var table = lookup.lookupOrThrow(Registries.LOOT_TABLE).get(key.get());
				if (table.isEmpty()) {
					return unknown();
				}
				// A table identical to LootTable.EMPTY adds no rules.
				if (table.get().value() != LootTable.EMPTY) {
					var placed = blockItem.getBlock();
					boolean freshProduction = java.util.Set.of(CropBlock.class, CarrotBlock.class,
							PotatoBlock.class, StemBlock.class, ComposterBlock.class)
							.contains(placed.getClass());
					// Selection order: exact bed or straw bed classes use the paired-loot rules,
					// then slab members use slab rules. Crop, stem and composter blocks are read
					// at their default state, and every other block uses ordinary drops.
					NativeMarketRecipeRules.Reading loot = placed.getClass() == BedBlock.class
							|| placed.getClass() == StrawBedBlock.class
									? NativeMarketPairedLootRules.readBed(item,
											table.get().value(), lookup)
									: NativeMarketSlabRules.member(placed)
											? NativeMarketSlabRules.read(item, table.get().value(),
													lookup)
											: freshProduction
													? NativeMarketDropRules.readAtState(item,
															table.get().value(), lookup,
															placed.defaultBlockState())
													: NativeMarketDropRules.read(item,
															table.get().value(), lookup);
					if (!append(rules, loot)) {
						return unknown();
					}
				}
			}
		}
		if (!append(rules, directUses.apply(item))) {
			return unknown();
		}
		return new NativeMarketRecipeRules.Reading(true, rules);
	}

	/**
	 * Fails for a null or unsupported reading, or when the total would exceed 8192 rules; on
	 * failure the list is left as it was. Example: 8000 existing plus 200 new is 8200, so it
	 * returns false.
	 */
	private static boolean append(List<MarketAcquisitionBounds.RecipeConversion> rules,
			NativeMarketRecipeRules.Reading reading) {
		if (reading == null || !reading.supported()
				|| rules.size() + reading.rules().size() > 8192) {
			return false;
		}
		rules.addAll(reading.rules());
		return true;
	}

	/**
	 * Walks the JSON tree, charging one budget unit per element. The walk fails on null, past
	 * depth 32, or once the shared budget drops below zero.
	 */
	private static boolean safePayloads(JsonElement value, int depth, Budget budget) {
		if (value == null || depth > 32 || --budget.remaining < 0) {
			return false;
		}
		if (value.isJsonArray()) {
			for (JsonElement child : value.getAsJsonArray()) {
				if (!safePayloads(child, depth + 1, budget)) {
					return false;
				}
			}
		} else if (value.isJsonObject()) {
			for (var field : value.getAsJsonObject().entrySet()) {
				if (field.getKey().equals("components") && field.getValue().isJsonObject()) {
					for (String key : field.getValue().getAsJsonObject().keySet()) {
						// A "!" prefix marks a removed component in a patch. It is stripped so
						// removals are checked like additions, and a bare key parses into the
						// minecraft namespace.
						String normalized = key.startsWith("!") ? key.substring(1) : key;
						Identifier id = Identifier.tryParse(normalized);
						// Any component id outside the minecraft namespace, or one that cannot be
						// parsed, also fails the scan.
						if (id == null || !id.getNamespace().equals("minecraft")
								|| PAYLOADS.contains(id.getPath())) {
							return false;
						}
					}
				}
				// The components object itself is also walked, so nested component maps inside it
				// are scanned too.
				if (!safePayloads(field.getValue(), depth + 1, budget)) {
					return false;
				}
			}
		}
		return true;
	}

	private static NativeMarketRecipeRules.Reading unknown() {
		return new NativeMarketRecipeRules.Reading(false, List.of());
	}

	/**
	 * Snapshot with no acquisitions, an unsupported recipe reading and unknown uses for every
	 * item.
	 */
	private static MarketSourceClosure.Snapshot held() {
		return MarketSourceClosure.build(List.of(), unknown(), item -> unknown());
	}

	/**
	 * Snapshot that offers only the given item, once, at price 1. It has a supported but empty
	 * recipe reading, and every item's uses are unknown.
	 */
	private static MarketSourceClosure.Snapshot held(Identifier item) {
		return MarketSourceClosure.build(
				List.of(new MarketAcquisitionBounds.Acquisition(1,
						List.of(new MarketAcquisitionBounds.Goods(item, 1)))),
				new NativeMarketRecipeRules.Reading(true, List.of()), root -> unknown());
	}

	/**
	 * Mutable counter passed through the recursion so that every call in one readRecipes run draws
	 * on the same limit.
	 */
	private static final class Budget {
		int remaining = 500_000;
	}
}
