/*
 * Finds which items can be obtained by buying catalog packs and following recipes, then asks the
 * bounds solver for acquisition bounds and packages the outcome as an immutable Snapshot. build
 * seeds the reachable set with purchase outputs. It then alternates between spreading through
 * known recipes and fetching extra recipe readings for each newly reached item, until a round
 * leaves no item uninspected and the solver runs. Node, rule and work limits stop oversized
 * inputs. Any failure yields an incomplete snapshot that still carries the items reached so far
 * and, when a reading is to blame, the item that reading was for.
 */
package de.raldaro.kingdom;

import de.raldaro.shop.ShopAcquisitionCatalog;
import de.raldaro.shop.ShopSupplementalCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * Computes the bounded set of items reachable from purchasable sources and recipes, together with
 * their acquisition bounds.
 */
public final class MarketSourceClosure {
	/**
	 * One build allows at most 4,096 distinct reachable items and 8,192 recipe rules in total, and
	 * its spreading and inspection share 200,000 budget steps.
	 */
	private static final int MAX_NODES = 4_096;
	private static final int MAX_RULES = 8_192;
	private static final int WORK = 200_000;

	private MarketSourceClosure() {}

	/**
	 * Acquisition bounds and reachable items from one closure build.
	 */
	public static final class Snapshot {
		private final MarketAcquisitionBounds.Result bounds;
		private final Set<Identifier> reachable;
		private final Identifier unprovenItem;

		private Snapshot(MarketAcquisitionBounds.Result bounds, Set<Identifier> reachable,
				Identifier unprovenItem) {
			this.bounds = bounds;
			this.reachable = Set.copyOf(reachable);
			this.unprovenItem = unprovenItem;
		}

		public boolean complete() {
			return bounds.complete();
		}

		public MarketAcquisitionBounds.Result bounds() {
			return bounds;
		}

		/** Items reachable from the acquisitions. */
		public Set<Identifier> reachable() {
			return reachable;
		}

		public Optional<Identifier> unprovenItem() {
			return Optional.ofNullable(unprovenItem);
		}
	}

	/**
	 * Collects the acquisitions of the shop, supplemental and kingdom market catalogs.
	 */
	public static List<MarketAcquisitionBounds.Acquisition> catalogAcquisitions() {
		ArrayList<MarketAcquisitionBounds.Acquisition> sources = new ArrayList<>();
		// Shop packs are priced at their catalog minimum, and their item names are read in the
		// default namespace.
		ShopAcquisitionCatalog.all().forEach((key, pack) -> sources.add(
				new MarketAcquisitionBounds.Acquisition(
						ShopAcquisitionCatalog.minimumPrice(key),
						pack.goods().stream().map(goods -> new MarketAcquisitionBounds.Goods(
										Identifier.withDefaultNamespace(goods.item()),
										goods.count()))
								.toList())));
		ShopSupplementalCatalog.all().values()
				.forEach(offer -> sources.add(offer.acquisition()));
		sources.addAll(KingdomMarketCatalog.acquisitions());
		return List.copyOf(sources);
	}

	/** Creates one immutable complete snapshot from reviewed credit ceilings. */
	static Snapshot reviewed(Map<Identifier, Long> credits) {
		// Marked complete without running the solver; the credit keys become the reachable set.
		return new Snapshot(new MarketAcquisitionBounds.Result(true, credits),
				credits.keySet(), null);
	}

	/**
	 * Builds one all-or-nothing snapshot from the provided acquisition sources.
	 *
	 * <p>Every newly reachable item is passed to {@code extraSources}. Any invalid reading, limit
	 * breach, or incomplete solver result yields an incomplete snapshot.
	 */
	public static Snapshot build(List<MarketAcquisitionBounds.Acquisition> acquisitions,
			NativeMarketRecipeRules.Reading recipes,
			Function<Identifier, NativeMarketRecipeRules.Reading> extraSources) {
		return build(acquisitions, recipes, extraSources, 64);
	}

	/**
	 * Builds with an explicit bound on discovery rounds.
	 */
	public static Snapshot build(List<MarketAcquisitionBounds.Acquisition> acquisitions,
			NativeMarketRecipeRules.Reading recipes,
			Function<Identifier, NativeMarketRecipeRules.Reading> extraSources,
			int rounds) {
		TreeSet<Identifier> reachable = new TreeSet<>();
		try {
			if (acquisitions == null || acquisitions.isEmpty()
					|| acquisitions.size() > 512
					|| recipes == null || !recipes.supported() || extraSources == null
					|| rounds < 1 || rounds > 256) {
				return held(reachable);
			}
			List<MarketAcquisitionBounds.Acquisition> purchases = List.copyOf(acquisitions);
			ArrayList<MarketAcquisitionBounds.RecipeConversion> rules =
					new ArrayList<>(recipes.rules());
			for (MarketAcquisitionBounds.Acquisition purchase : purchases) {
				for (MarketAcquisitionBounds.Goods goods : purchase.outputs()) {
					add(reachable, goods.item());
				}
			}

			HashSet<Identifier> inspected = new HashSet<>();
			Budget budget = new Budget();
			for (int round = 0; round < rounds; round++) {
				spread(reachable, rules, budget);
				// The TreeSet keeps pending items in sorted order, so the inspection order and the
				// item named on failure do not depend on hash order.
				List<Identifier> pending = reachable.stream()
						.filter(candidate -> !inspected.contains(candidate)).toList();
				// Solving happens only at a fixed point, when every reachable item has been
				// inspected after the last spread.
				if (pending.isEmpty()) {
					MarketAcquisitionBounds.Result result = MarketAcquisitionBounds.solve(
							purchases, List.of(), rules);
					return result.complete()
							? new Snapshot(result, reachable, null) : held(reachable);
				}
				for (Identifier item : pending) {
					budget.spend();
					NativeMarketRecipeRules.Reading reading;
					try {
						reading = extraSources.apply(item);
					} catch (RuntimeException missingCurrentData) {
						// The failing item is kept as unprovenItem so callers can see which item
						// stopped the build.
						return held(reachable, item);
					}
					if (reading == null || !reading.supported()
							|| rules.size() + reading.rules().size() > MAX_RULES) {
						return held(reachable, item);
					}
					// every extra rule must consume exactly one of the inspected item in some input
					for (MarketAcquisitionBounds.RecipeConversion rule : reading.rules()) {
						// For item X, an input position whose only choice is one X passes. A
						// position offering X or Y, or needing two X, does not count, and a rule
						// without a passing position rejects the whole reading.
						List<MarketAcquisitionBounds.Goods> root =
								List.of(new MarketAcquisitionBounds.Goods(item, 1));
						if (rule.inputs().stream().noneMatch(position ->
								position.choices().equals(root))) {
							return held(reachable, item);
						}
					}
					// Rules join only after the whole reading has passed, and the next round's
					// spread can use them to reach further items.
					inspected.add(item);
					rules.addAll(reading.rules());
				}
			}
			return held(reachable);
		} catch (RuntimeException malformed) {
			// Limit breaches from add and Budget also end up here and return the partial reachable
			// set.
			return held(reachable);
		}
	}

	/** Expands reachability until no rule adds an item; throws when size or work limits are exceeded. */
	private static void spread(Set<Identifier> reachable,
			List<MarketAcquisitionBounds.RecipeConversion> rules, Budget budget) {
		boolean changed;
		// Each pass visits every rule at a cost of one budget step per rule, and passes repeat
		// until one adds nothing.
		do {
			changed = false;
			for (MarketAcquisitionBounds.RecipeConversion rule : rules) {
				budget.spend();
				// A rule fires when each input position has at least one reachable choice. A rule
				// with no inputs fires at once, because allMatch on an empty stream is true.
				boolean fed = rule.inputs().stream().allMatch(position ->
						position.choices().stream().anyMatch(choice ->
								reachable.contains(choice.item())));
				if (fed) {
					for (MarketAcquisitionBounds.Goods output : rule.outputs()) {
						changed |= add(reachable, output.item());
					}
				}
			}
		} while (changed);
	}

	private static boolean add(Set<Identifier> reachable, Identifier item) {
		// Items already present never trip the limit; only a new item arriving when 4,096 are
		// already held throws.
		if (!reachable.contains(item) && reachable.size() >= MAX_NODES) {
			throw new IllegalArgumentException("Source closure too large");
		}
		return reachable.add(item);
	}

	private static Snapshot held(Set<Identifier> reachable) {
		return held(reachable, null);
	}

	private static Snapshot held(Set<Identifier> reachable, Identifier item) {
		return new Snapshot(new MarketAcquisitionBounds.Result(false, Map.of()),
				reachable, item);
	}

	private static final class Budget {
		private int remaining = WORK;

		void spend() {
			// Decrements before checking, so the first 200,000 calls succeed and the next one
			// throws.
			if (--remaining < 0) {
				throw new IllegalArgumentException("Source closure work exhausted");
			}
		}
	}
}
