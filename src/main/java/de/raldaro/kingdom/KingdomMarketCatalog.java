/*
 * Holds fixed stock tables per village bond type and turns them into trader plans. regional picks
 * up to two tiered imports from partner villages, then fills the rest of a seeded line count from
 * the home village's shuffled tiered supplies; every random choice comes from the trader's
 * appearance seed mixed with the date, so the same trader, date and partners give the same plan.
 * offers and plan instead build a personality-based load from CORE and EXTRA, and plan tops it up
 * to eight lines from partner EXTRA entries. acquisitions scans REGIONAL, CORE and EXTRA for the
 * cheapest per-unit source of each item.
 */
package de.raldaro.kingdom;

import de.raldaro.shrine.VillageBondType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/** Item catalog and trader offers by village bond type and personality. */
public final class KingdomMarketCatalog {
	private KingdomMarketCatalog() {}

	/**
	 * A partner village's bond type and level; the constructor rejects a null type and any level
	 * outside 0..5, matching the level range regional accepts.
	 */
	public record Partner(VillageBondType type, int level) {
		public Partner {
			if (type == null || level < 0 || level > 5) {
				throw new IllegalArgumentException("Invalid regional partner");
			}
		}
	}

	/**
	 * One regional stock line: tier is the lowest village level that may offer it, lot the items
	 * per unit, stock the units on hand and price the sale price per lot.
	 */
	private record Supply(String item, int tier, int lot, int stock, long price) {
		/**
		 * Regional goods carry no demand and no buy price, because the four-argument extra sets
		 * both to zero.
		 */
		KingdomMarketLedger.Goods goods() {
			return extra(item, lot, price, stock);
		}
	}

	private static Supply supply(
			String item,
			int tier,
			int lot,
			int stock,
			long price) {
		return new Supply(item, tier, lot, stock, price);
	}

	private static KingdomMarketLedger.Goods extra(
			String item,
			int lot,
			long price,
			int stock) {
		return new KingdomMarketLedger.Goods(
				item,
				Identifier.withDefaultNamespace(item),
				lot,
				stock,
				0,
				price,
				0L);
	}

	/**
	 * Regional pools per bond type, filtered by tier in regional; items that pass largeShipment
	 * may appear doubled at tier 5 and are priced at both sizes in acquisitions.
	 */
	private static final Map<VillageBondType, List<Supply>> REGIONAL = Map.of(
			VillageBondType.GRANARY,
			List.of(
					supply("bone_meal", 1, 32, 2, 6L),
					supply("barrel", 1, 8, 2, 7L),
					supply("composter", 1, 8, 2, 6L),
					supply("hay_block", 1, 16, 2, 8L),
					supply("bread", 1, 32, 2, 6L),
					supply("oak_fence", 1, 32, 2, 6L),
					supply("charcoal", 2, 32, 2, 7L),
					supply("scaffolding", 2, 32, 2, 8L),
					supply("cauldron", 2, 4, 2, 9L),
					supply("hopper", 3, 4, 2, 12L),
					supply("dispenser", 3, 8, 2, 12L),
					supply("target", 4, 8, 2, 12L)),
			VillageBondType.FORGE,
			List.of(
					supply("coal", 1, 32, 2, 6L),
					supply("iron_ingot", 1, 8, 4, 8L),
					supply("copper_ingot", 1, 16, 4, 7L),
					supply("iron_chain", 1, 16, 2, 9L),
					supply("iron_bars", 1, 32, 2, 8L),
					supply("stone_bricks", 1, 32, 2, 5L),
					supply("rail", 2, 32, 2, 12L),
					supply("minecart", 2, 1, 2, 8L),
					supply("lightning_rod", 2, 8, 2, 8L),
					supply("powered_rail", 3, 8, 2, 18L),
					supply("detector_rail", 3, 8, 2, 14L),
					supply("activator_rail", 3, 8, 2, 14L),
					supply("hopper", 3, 4, 2, 14L),
					supply("piston", 3, 4, 2, 14L),
					supply("observer", 3, 4, 2, 14L),
					supply("dropper", 3, 8, 2, 10L),
					supply("comparator", 4, 4, 2, 18L),
					supply("hopper_minecart", 4, 1, 2, 18L)),
			VillageBondType.PASTURE,
			List.of(
					supply("hay_block", 1, 16, 2, 8L),
					supply("lead", 1, 4, 2, 7L),
					supply("oak_fence", 1, 32, 2, 6L),
					supply("white_wool", 1, 32, 2, 6L),
					supply("leather", 1, 16, 2, 8L),
					supply("bread", 1, 32, 2, 6L),
					supply("minecart", 2, 1, 2, 8L),
					supply("cauldron", 2, 4, 2, 9L),
					supply("scaffolding", 2, 32, 2, 8L),
					supply("chest_minecart", 3, 1, 2, 10L),
					supply("spyglass", 3, 1, 2, 8L),
					supply("hopper_minecart", 4, 1, 2, 15L)),
			VillageBondType.APIARY,
			List.of(
					supply("honey_bottle", 1, 16, 1, 8L),
					supply("honeycomb", 1, 16, 2, 7L),
					supply("candle", 1, 16, 2, 7L),
					supply("barrel", 1, 8, 2, 7L),
					supply("dandelion", 1, 32, 2, 4L),
					supply("copper_ingot", 1, 16, 2, 7L),
					supply("beehive", 2, 4, 2, 10L),
					supply("honey_block", 2, 8, 2, 10L),
					supply("honeycomb_block", 2, 8, 2, 10L),
					supply("tinted_glass", 3, 16, 2, 12L),
					supply("sticky_piston", 4, 8, 2, 16L),
					supply("waxed_cut_copper", 4, 16, 2, 12L),
					supply("waxed_cut_copper_stairs", 4, 16, 2, 12L)),
			VillageBondType.ARCHIVE,
			List.of(
					supply("paper", 1, 32, 2, 4L),
					supply("book", 1, 8, 2, 8L),
					supply("barrel", 1, 8, 2, 7L),
					supply("bookshelf", 1, 8, 2, 10L),
					supply("oak_sign", 1, 8, 2, 6L),
					supply("item_frame", 1, 8, 2, 8L),
					supply("scaffolding", 2, 32, 2, 8L),
					supply("chiseled_bookshelf", 2, 8, 2, 10L),
					supply("lantern", 2, 8, 2, 8L),
					supply("spyglass", 3, 1, 2, 8L),
					supply("glow_item_frame", 3, 4, 2, 10L),
					supply("lectern", 4, 4, 2, 12L)));

	/** Builds a dated trader load from up to two partner imports and the village's own tiered supplies. */
	static KingdomMarketLedger.TraderPlan regional(
			KingdomPersonRegistry.View person,
			VillageBondType type,
			int level,
			long date,
			List<Partner> partners) {
		// Besides null checks, this caps partners at five and keeps the own level in 0..5; level 0
		// is then treated as tier 1.
		if (person == null
				|| person.role() != KingdomPersonRegistry.Role.MARKET_TRADER
				|| type == null || level < 0 || level > 5 || date < 0
				|| partners == null || partners.size() > 5
				|| partners.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("Invalid regional load");
		}
		int tier = Math.max(1, level);
		// Rotating the date by 17 bits before the XOR makes consecutive dates change high seed
		// bits as well as low ones.
		long seed = person.appearanceSeed() ^ Long.rotateLeft(date, 17);
		// Target line count, imports included: tier 1 gives 3–4, tiers 2–3 give 4–6, tiers 4–5
		// give 5–8, chosen by the seed.
		int count = tier == 1
				? 3 + Math.floorMod(seed, 2)
				: tier <= 3 ? 4 + Math.floorMod(seed, 3) : 5 + Math.floorMod(seed, 4);
		ArrayList<KingdomMarketLedger.Goods> goods = new ArrayList<>();
		for (Partner partner : partners) {
			// Same-type partners add nothing new, and the size check limits imports to two because
			// only imports are in the list at this point.
			if (partner.type() == type || goods.size() >= 2) {
				continue;
			}
			// Imports must be at least tier 2 and no higher than the partner level, so a partner
			// at level 0 or 1 yields an empty pool and is skipped below.
			ArrayList<Supply> imports = new ArrayList<>(REGIONAL.get(partner.type()).stream()
					.filter(s -> s.tier <= Math.max(1, partner.level()) && s.tier >= 2).toList());
			if (partner.type() == VillageBondType.FORGE) {
				// rails and minecarts are weighted three times as likely
				for (Supply core : List.copyOf(imports)) {
					if (core.item.equals("rail") || core.item.equals("minecart")) {
						imports.add(core);
						imports.add(core);
					}
				}
			}
			if (imports.isEmpty()) {
				continue;
			}
			// Adding the partner type's ordinal to the seed lets two partners draw different
			// indexes on the same day.
			KingdomMarketLedger.Goods selected = imports.get(
					new Random(seed + partner.type().ordinal()).nextInt(imports.size())).goods();
			// Two partners can pick the same item, for example scaffolding from GRANARY and
			// PASTURE, so a repeat is dropped rather than listed twice.
			if (goods.stream().noneMatch(g -> g.sku().equals(selected.sku()))) {
				goods.add(selected);
			}
		}
		ArrayList<Supply> candidates = new ArrayList<>(REGIONAL.get(type).stream()
				.filter(s -> s.tier <= tier).toList());
		// Shuffling with the same seed makes the fill order repeatable for a given trader and
		// date.
		Collections.shuffle(candidates, new Random(seed));
		for (Supply supply : candidates) {
			// Imports count toward the target, so with a count of 3 and two imports only one home
			// line is added.
			if (goods.size() >= count) {
				break;
			}
			// Skips home items that an import already supplied under the same SKU.
			if (goods.stream().anyMatch(g -> g.sku().equals(supply.item))) {
				continue;
			}
			KingdomMarketLedger.Goods selected = supply.goods();
			// Only at tier 5, and for roughly one in three eligible items per seed, a line is
			// offered as a doubled shipment.
			if (tier == 5 && largeShipment(supply)
					&& Math.floorMod(seed + supply.item.hashCode(), 3) == 0) {
				// Lot and price double while stock is capped at 128 items in total; rail at lot
				// 32, price 12, stock 2 becomes lot 64, price 24, stock min(128/64, 2) = 2.
				selected = extra(supply.item, supply.lot * 2, supply.price * 2L,
						Math.min(128 / (supply.lot * 2), supply.stock));
			}
			goods.add(selected);
		}
		return new KingdomMarketLedger.TraderPlan(
				person.id(), person.village(), goods);
	}

	/**
	 * Items eligible for doubled shipments; the lot limit of 32 keeps a doubled lot at most 64.
	 */
	private static boolean largeShipment(Supply supply) {
		return supply.lot <= 32 && Set.of(
				"rail", "scaffolding", "hopper", "honey_block", "waxed_cut_copper",
				"waxed_cut_copper_stairs", "iron_bars", "stone_bricks", "oak_fence",
				"barrel", "bookshelf").contains(supply.item);
	}

	public static int priceFactor(KingdomPersonRegistry.View person) {
		if (person == null || person.role() != KingdomPersonRegistry.Role.MARKET_TRADER) {
			throw new IllegalArgumentException("Not a market person");
		}
		// The unsigned shift leaves a non-negative value; modulo 31 minus 15 gives an offset from
		// -15 to 15, the same bounds acquisitions passes to MarketPricePolicy.sell.
		return Math.floorMod(person.appearanceSeed() >>> 5, 31) - 15;
	}

	/**
	 * Core lines buy as well as sell, and demand is 128 / lot: 4 for a lot of 32, 2 for 64, 16 for
	 * 8.
	 */
	private static KingdomMarketLedger.Goods core(
			String item,
			int lot,
			int stock,
			long sale,
			long buy) {
		return new KingdomMarketLedger.Goods(
				item,
				Identifier.withDefaultNamespace(item),
				lot,
				stock,
				128 / lot,
				sale,
				buy);
	}

	/**
	 * Stock is 64 / lot units, for example 2 for a lot of 32 or 8 for a lot of 8, with no demand
	 * and no buy price.
	 */
	private static KingdomMarketLedger.Goods extra(
			String item,
			int lot,
			long sale) {
		return new KingdomMarketLedger.Goods(
				item,
				Identifier.withDefaultNamespace(item),
				lot,
				64 / lot,
				0,
				sale,
				0L);
	}

	/**
	 * Each list has exactly four entries, one per personality 0..3, which offers relies on.
	 */
	private static final Map<VillageBondType, List<KingdomMarketLedger.Goods>> CORE = Map.of(
			VillageBondType.GRANARY,
			List.of(
					core("wheat_seeds", 64, 1, 4L, 1L),
					core("wheat", 32, 2, 4L, 1L),
					core("bread", 32, 2, 6L, 2L),
					core("potato", 32, 2, 4L, 1L)),
			VillageBondType.FORGE,
			List.of(
					core("coal", 32, 2, 6L, 2L),
					core("copper_ingot", 16, 4, 7L, 2L),
					core("iron_ingot", 8, 8, 8L, 2L),
					core("stone_bricks", 32, 2, 5L, 1L)),
			VillageBondType.PASTURE,
			List.of(
					core("hay_block", 16, 4, 8L, 2L),
					core("white_wool", 32, 2, 6L, 2L),
					core("leather", 16, 4, 8L, 2L),
					core("egg", 16, 1, 5L, 1L)),
			VillageBondType.APIARY,
			List.of(
					core("dandelion", 32, 2, 4L, 1L),
					core("honey_bottle", 16, 1, 8L, 2L),
					core("honeycomb", 16, 4, 7L, 2L),
					core("candle", 16, 4, 7L, 2L)),
			VillageBondType.ARCHIVE,
			List.of(
					core("paper", 32, 2, 4L, 1L),
					core("book", 8, 8, 8L, 2L),
					core("ink_sac", 16, 4, 6L, 2L),
					core("feather", 32, 2, 6L, 2L)));
	/**
	 * Four entries per type again, indexed directly by personality in offers and plan.
	 */
	private static final Map<VillageBondType, List<KingdomMarketLedger.Goods>> EXTRA =
			Map.of(
					VillageBondType.GRANARY,
					List.of(
							extra("carrot", 32, 5L),
							extra("beetroot", 32, 5L),
							extra("pumpkin", 16, 7L),
							extra("melon", 16, 7L)),
					VillageBondType.FORGE,
					List.of(
							extra("charcoal", 32, 6L),
							extra("gold_ingot", 8, 12L),
							extra("glass", 32, 5L),
							extra("redstone", 16, 7L)),
					VillageBondType.PASTURE,
					List.of(
							extra("brown_wool", 32, 6L),
							extra("rabbit_hide", 16, 7L),
							extra("string", 32, 5L),
							extra("beef", 16, 6L)),
					VillageBondType.APIARY,
					List.of(
							extra("azure_bluet", 32, 5L),
							extra("oxeye_daisy", 32, 5L),
							extra("poppy", 32, 5L),
							extra("allium", 32, 5L)),
					VillageBondType.ARCHIVE,
					List.of(
							extra("bookshelf", 8, 10L),
							extra("black_dye", 16, 6L),
							extra("glass", 32, 5L),
							extra("stick", 32, 3L)));

	public static List<KingdomMarketLedger.Goods> offers(VillageBondType type, int personality) {
		if (type == null || personality < 0 || personality > 3) {
			throw new IllegalArgumentException("Invalid market profile");
		}
		ArrayList<KingdomMarketLedger.Goods> result = new ArrayList<>();
		List<KingdomMarketLedger.Goods> core = CORE.get(type);
		// The core line at the trader's personality index gets double stock; with FORGE and
		// personality 2, iron_ingot stock goes from 8 to 16.
		for (int i = 0; i < core.size(); i++) {
			KingdomMarketLedger.Goods g = core.get(i);
			result.add(new KingdomMarketLedger.Goods(
					g.sku(), g.item(), g.lot(), g.stock() * (i == personality ? 2 : 1),
					g.demand(), g.sell(), g.buy()));
		}
		// The extra line also follows personality, so every profile returns exactly five goods.
		result.add(EXTRA.get(type).get(personality));
		return List.copyOf(result);
	}

	public static KingdomMarketLedger.TraderPlan plan(
			KingdomPersonRegistry.View person,
			VillageBondType type) {
		// Without partners the plan is just the five-line profile from offers.
		return plan(person, type, List.of());
	}

	/** Adds partner imports until the trader stocks eight lines. */
	static KingdomMarketLedger.TraderPlan plan(
			KingdomPersonRegistry.View person,
			VillageBondType type,
			List<VillageBondType> partners) {
		// Type and personality are checked inside offers, so only the role and partner list are
		// validated here.
		if (person == null
				|| person.role() != KingdomPersonRegistry.Role.MARKET_TRADER) {
			throw new IllegalArgumentException("Not a market person");
		}
		if (partners == null || partners.size() > 5 || partners.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("Invalid partner profiles");
		}
		ArrayList<KingdomMarketLedger.Goods> goods = new ArrayList<>(
				offers(type, person.personality()));
		for (VillageBondType partner : partners) {
			// Five profile lines plus at most three imports keep the plan at eight lines or fewer.
			if (goods.size() == 8) {
				break;
			}
			KingdomMarketLedger.Goods imported = EXTRA.get(partner).get(person.personality());
			// A partner of the trader's own type, or one sharing an item such as FORGE and ARCHIVE
			// glass at personality 2, adds nothing.
			if (goods.stream().noneMatch(g -> g.sku().equals(imported.sku()))) {
				goods.add(imported);
			}
		}
		return new KingdomMarketLedger.TraderPlan(person.id(), person.village(), goods);
	}

	/** Cheapest per-unit acquisition for each item across all regional and core offers. */
	public static List<MarketAcquisitionBounds.Acquisition> acquisitions() {
		// A TreeMap keeps one entry per item and returns them sorted by identifier.
		TreeMap<Identifier, MarketAcquisitionBounds.Acquisition> sources = new TreeMap<>();
		for (List<Supply> pool : REGIONAL.values()) {
			for (Supply supply : pool) {
				KingdomMarketLedger.Goods g = supply.goods();
				// Large-shipment items are also priced at double lot and price, matching the
				// tier-5 doubling in regional.
				for (int scale = 1; scale <= (largeShipment(supply) ? 2 : 1); scale++) {
					MarketAcquisitionBounds.Acquisition source = new MarketAcquisitionBounds.Acquisition(
							MarketPricePolicy.sell(g.sell() * scale, -15, 15),
							List.of(new MarketAcquisitionBounds.Goods(g.item(), g.lot() * scale)));
					MarketAcquisitionBounds.Acquisition previous = sources.get(g.item());
					// Per-unit prices are compared by cross-multiplying: a new 18 for 32 items
					// beats an older 10 for 16 because 18·16 = 288 < 10·32 = 320; on equal unit
					// price the earlier entry stays.
					if (previous == null
							|| source.price() * previous.outputs().getFirst().quantity()
									< previous.price() * g.lot() * scale) {
						sources.put(g.item(), source);
					}
				}
			}
		}
		// Core and extra offers are checked for all four personalities; doubled stock does not
		// change price, so repeats never replace an entry.
		for (VillageBondType type : VillageBondType.values()) {
			for (int personality = 0; personality < 4; personality++) {
				for (KingdomMarketLedger.Goods goods : offers(type, personality)) {
					MarketAcquisitionBounds.Acquisition source = new MarketAcquisitionBounds.Acquisition(
							MarketPricePolicy.sell(goods.sell(), -15, 15),
							List.of(new MarketAcquisitionBounds.Goods(goods.item(), goods.lot())));
					MarketAcquisitionBounds.Acquisition previous = sources.get(goods.item());
					// The same strict comparison as above, so a profile offer replaces a regional
					// source only when it is cheaper per unit.
					if (previous != null
							&& source.price() * previous.outputs().getFirst().quantity()
									>= previous.price() * goods.lot()) {
						continue;
					}
					sources.put(goods.item(), source);
				}
			}
		}
		return List.copyOf(sources.values());
	}
}
