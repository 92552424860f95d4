/*
 * Gives each buyback target a family of vanilla items, weighted in units of the family's smallest
 * piece, and derives a per-unit credit from market offers. credit first requires every recipe for
 * the target to conserve family weight. It then prices each offer by the family weight of its
 * outputs, splits that price across every target family the offer touches, and keeps the lowest
 * rate. Next it grows the set of family items reachable from offered items through recipes, and
 * demands that each reached item's recipes conserve weight too. Only then does it scale the rate
 * by the target's own weight. Any unsupported recipe reading or any weight-creating recipe yields
 * empty.
 */
package de.raldaro.kingdom;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** Fixed weighted families behind regional buyback. */
final class NativeRegionalBuybackSources {
	private NativeRegionalBuybackSources() {}

	/**
	 * wheat, bread and hay_block share one family, so distinct() in credit counts that family
	 * once.
	 */
	static final List<String> TARGETS = List.of("coal", "iron_ingot", "copper_ingot",
		"leather", "ink_sac", "paper", "white_wool", "wheat", "bread", "hay_block",
		"honey_bottle", "honeycomb");

	static boolean grain(String target) {
		return Set.of("wheat", "bread", "hay_block").contains(target);
	}

	/**
	 * Weights are expressed in the smallest piece: for iron, a nugget is 1, an ingot 9 and a block
	 * 81. An unknown target gives an empty map.
	 */
	static Map<Identifier, Integer> family(String target) {
		TreeMap<Identifier, Integer> result = new TreeMap<>();
		if (target.equals("coal")) {
			put(result, 1, "coal", "coal_ore", "deepslate_coal_ore");
			put(result, 9, "coal_block");
		} else if (target.equals("iron_ingot") || target.equals("copper_ingot")) {
			// metal is the text before the first underscore, which is iron or copper.
			String metal = target.substring(0, target.indexOf('_'));
			put(result, 9, metal + "_ingot", "raw_" + metal, metal + "_ore",
				"deepslate_" + metal + "_ore");
			put(result, 81, metal + "_block", "raw_" + metal + "_block");
			put(result, 1, metal + "_nugget");
			for (String piece : List.of("helmet", "chestplate", "leggings", "boots", "sword",
				"pickaxe", "axe", "shovel", "hoe", "horse_armor", "nautilus_armor", "spear"))
				put(result, 1, metal + "_" + piece);
			if (metal.equals("iron"))
				put(result, 1, "chainmail_helmet", "chainmail_chestplate", "chainmail_leggings",
					"chainmail_boots");
			else put(result, 81, "waxed_copper_block", "exposed_copper", "weathered_copper",
				"oxidized_copper", "waxed_exposed_copper", "waxed_weathered_copper",
				"waxed_oxidized_copper");
		} else if (target.equals("leather")) {
			// One leather weighs 4 and one rabbit hide weighs 1.
			put(result, 4, "leather"); put(result, 1, "rabbit_hide");
		} else if (target.equals("ink_sac")) {
			put(result, 1, "ink_sac");
		} else if (target.equals("paper")) {
			put(result, 1, "paper", "sugar_cane");
		} else if (target.equals("white_wool")) {
			put(result, 1, "string"); for (String color : List.of("white", "orange", "magenta",
				"light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan",
				"purple", "blue", "brown", "green", "red", "black"))
				put(result, 4, color + "_wool");
		} else if (grain(target)) { put(result, 1, "wheat"); put(result, 3, "bread");
			put(result, 9, "hay_block");
		} else if (target.equals("honey_bottle")) { put(result, 1, "honey_bottle");
			put(result, 4, "honey_block");
		} else if (target.equals("honeycomb")) { put(result, 1, "honeycomb");
			put(result, 4, "honeycomb_block"); }
		return Map.copyOf(result);
	}

	private static void put(Map<Identifier, Integer> target, int weight, String... items) {
		for (String item : items) target.put(Identifier.withDefaultNamespace(item), weight);
	}

	static OptionalLong credit(String target, List<MarketAcquisitionBounds.Acquisition> offers,
	                           NativeMarketRecipeRules.Reading targetRecipes,
	                           Function<Identifier, NativeMarketRecipeRules.Reading> recipes) {
		Map<Identifier, Integer> family = family(target);
		Identifier targetId = Identifier.withDefaultNamespace(target);
		// An empty family means the target is not one handled by family.
		if (family.isEmpty() || targetRecipes == null || !targetRecipes.supported()) return OptionalLong.empty();
		// A target recipe that yields more family weight than it consumes would let credit grow
		// without bound, so credit stops here.
		for (var recipe : targetRecipes.rules()) if (!conserves(recipe, family)) return OptionalLong.empty();
		long rate = Long.MAX_VALUE; HashSet<Identifier> visited = new HashSet<>();
		for (var offer : offers) {
			// mass is the family weight of the offer's outputs; for example, two iron blocks weigh
			// 162.
			long mass = offer.outputs().stream().mapToLong(goods -> (long) family.getOrDefault(goods.item(), 0) * goods.quantity()).sum();
			if (mass > 0) {
				// credited counts the distinct target families that the outputs touch; it is at
				// least 1 here, because mass > 0 means this target's own family is touched.
				long credited = TARGETS.stream().map(NativeRegionalBuybackSources::family)
					.distinct().filter(f -> offer.outputs().stream().anyMatch(goods -> f.containsKey(goods.item()))).count();
				// The rate is in millionths of price per weight unit: a price of 810 for weight
				// 162 in one family gives 810_000_000 / 162 = 5_000_000. Integer division
				// truncates.
				rate = Math.min(rate, offer.price() * 1_000_000L / (mass * credited));
				offer.outputs().stream().map(MarketAcquisitionBounds.Goods::item)
					.filter(family::containsKey).forEach(visited::add);
			}
		}
		if (rate == Long.MAX_VALUE) return OptionalLong.empty();
		HashSet<Identifier> favorable = new HashSet<>(visited), inspected = new HashSet<>();
		// Each round that does not finish moves at least one family item into inspected, so a
		// family of n items settles within these n + 1 rounds.
		for (int iteration = 0; iteration <= family.size(); iteration++) {
			// A target recipe counts as favorable when every input slot can be filled by a
			// non-family item or by an already favorable one; its family outputs then become
			// favorable too.
			for (var recipe : targetRecipes.rules()) if (recipe.inputs().stream().allMatch(choice ->
				choice.choices().stream().anyMatch(goods -> !family.containsKey(goods.item()) || favorable.contains(goods.item())))) 
				recipe.outputs().stream().map(MarketAcquisitionBounds.Goods::item).filter(family::containsKey).forEach(favorable::add);
			List<Identifier> frontier = favorable.stream().filter(item -> !inspected.contains(item)).toList();
			// At the fixed point the rate is scaled by the target's weight, for example 5_000_000
			// × 9 for an iron ingot.
			if (frontier.isEmpty()) return OptionalLong.of(rate * family.get(targetId));
			for (Identifier item : frontier) {
				var reading = recipes.apply(item);
				// A missing or unsupported reading, or any weight-creating recipe among a reached
				// item's recipes, aborts the credit.
				if (reading == null || !reading.supported() || reading.rules().stream().anyMatch(r -> !conserves(r, family)))
					return OptionalLong.empty();
				for (var recipe : reading.rules()) recipe.outputs().stream()
					.map(MarketAcquisitionBounds.Goods::item).filter(family::containsKey).forEach(favorable::add);
				inspected.add(item);
			}
		}
		return OptionalLong.empty();
	}

	/**
	 * Each input slot is charged at its lightest choice, so a slot with any non-family choice
	 * costs 0. A recipe with no family output always passes; nine ingots (81) into one block (81)
	 * also passes.
	 */
	static boolean conserves(MarketAcquisitionBounds.RecipeConversion recipe, Map<Identifier, Integer> family) {
		long outputs = recipe.outputs().stream().mapToLong(goods -> (long) family.getOrDefault(goods.item(), 0) * goods.quantity()).sum();
		if (outputs == 0) return true;
		long inputs = recipe.inputs().stream().mapToLong(choice -> choice.choices().stream()
			.mapToLong(goods -> (long) family.getOrDefault(goods.item(), 0) * goods.quantity()).min().orElse(0)).sum();
		return inputs >= outputs;
	}
}
