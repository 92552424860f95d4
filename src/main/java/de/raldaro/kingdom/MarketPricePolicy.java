package de.raldaro.kingdom;

import de.raldaro.reputation.SocialReputationRules;

import java.util.List;

/**
 * Applies bounded personality, shortage, demand, bond and reputation adjustments to market prices.
 */
public final class MarketPricePolicy {
	/**
	 * Upper bound for every base and source price; with factors capped at 15 percent, products
	 * stay far below long overflow.
	 */
	private static final long MAX_PRICE = 1_000_000_000L;

	private MarketPricePolicy() {}

	/**
	 * Bounded price pressure from shortage, demand, bond trust and reputation.
	 */
	public record Adjustment(int availability, int need, int trust, int buying, int selling,
			int reputation) {
		public Adjustment(int availability, int need, int trust, int buying, int selling) {
			this(availability, need, trust, buying, selling, 0);
		}

		/**
		 * Only multiples of three within fixed ranges are accepted, so each adjustment stays one
		 * of a few discrete steps.
		 */
		public Adjustment {
			if ((availability != 0 && availability != 3)
					|| (need != 0 && need != 3)
					|| reputation < -6 || reputation > 12 || reputation % 3 != 0
					|| trust < 0 || trust > 6 || trust % 3 != 0
					|| buying < -15
					|| buying > 15
					|| selling < -15
					|| selling > 15) {
				throw new IllegalArgumentException("Invalid market adjustment");
			}
		}
	}

	/**
	 * Maps weighted guild and local reputation to a price step; small scores have no effect.
	 */
	public static int reputation(int guild, int local) {
		// Local reputation counts twice as much as guild reputation; for example guild 30 and
		// local -90 gives (30 - 180) / 3 = -50, a step of 6.
		int score = (SocialReputationRules.clamp(guild)
				+ 2 * SocialReputationRules.clamp(local)) / 3;
		// Bad reputation raises prices up to 12 while good reputation lowers them by at most 6;
		// scores between -19 and 19 have no effect.
		return score <= -60 ? 12
				: score <= -20 ? 6
				: score >= 60 ? -6
				: score >= 20 ? -3 : 0;
	}

	/**
	 * Builds an adjustment without a reputation step.
	 */
	public static Adjustment adjust(int personality, int stock, int initialStock, int demand,
			int bondLevel) {
		return adjust(personality, stock, initialStock, demand, bondLevel, 0);
	}

	/**
	 * Applies personality, shortage, demand, reputation, and bond.
	 */
	public static Adjustment adjust(int personality, int stock, int initialStock, int demand,
			int bondLevel, int reputation) {
		if (reputation < -6 || reputation > 12 || reputation % 3 != 0) {
			throw new IllegalArgumentException("Invalid social price adjustment");
		}
		if (personality < -15
				|| personality > 15
				|| initialStock < 1
				|| initialStock > 128
				|| stock < 0 || stock > initialStock
				|| demand < 0 || demand > 128
				|| bondLevel < 0 || bondLevel > 2) {
			throw new IllegalArgumentException("Invalid market pricing context");
		}
		// Stock at or below half the initial stock counts as a shortage; for example 4 of 8 does,
		// 5 of 8 does not.
		int availability = stock * 2 <= initialStock ? 3 : 0;
		int need = demand > 0 ? 3 : 0;
		int trust = bondLevel * 3;
		// Shortage and demand make buying dearer, while trust lowers the buying factor and raises
		// the selling factor; both results are clamped to plus or minus 15.
		return new Adjustment(availability, need, trust,
				Math.clamp(personality + availability + need - trust + reputation,
						-15, 15),
				Math.clamp(personality + need + trust - reputation,
						-15, 15),
				reputation);
	}

	/**
	 * Purchasable source price for a quantity of one good.
	 */
	public record Source(long price, int quantity) {
		public Source(long price, int quantity) {
			if (price < 0 || price > MAX_PRICE || quantity < 1 || quantity > 4096) {
				throw new IllegalArgumentException("Invalid acquisition source");
			}
			this.price = price;
			this.quantity = quantity;
		}
	}

	/**
	 * Computes a sale price rounded up, never below one.
	 */
	public static long sell(long base, int factor, int discount) {
		if (base < 1 || base > MAX_PRICE
				|| factor < -15
				|| factor > 15
				|| discount < 0
				|| discount > 15) {
			throw new IllegalArgumentException("Invalid market price");
		}
		// Integer ceiling of base times both percentages; for example base 10, factor 15 and
		// discount 15 gives 977.5, which rounds up to 978.
		return Math.max(1, (base * (100L + factor) * (100L - discount) + 9999) / 10000);
	}

	/**
	 * Computes the buyback price, kept below the lowest possible sale price and below every source price.
	 */
	public static long buy(long base, int quantity, int factor, long saleBase,
			List<Source> sources) {
		if (base < 0 || base > MAX_PRICE || quantity < 1
				|| quantity > 128
				|| factor < -15
				|| factor > 15
				|| sources == null || sources.size() > 64) {
			throw new IllegalArgumentException("Invalid buyback price");
		}
		// Rounds the factored base up to a whole coin.
		long result = (base * (100L + factor) + 99) / 100;
		// sell with factor -15 and discount 15 is the cheapest sale price, so buyback always stays
		// at least one below any sale of the sale base.
		result = Math.min(result,
				sell(saleBase, -15, 15) - 1L);
		for (Source source : sources) {
			// Keeps buyback strictly below what buying the same quantity from a source costs; for
			// example price 10 for 3, quantity 3 gives 29 / 3 = 9.
			result = Math.min(result, source.price() == 0 ? 0
					: (source.price() * quantity - 1L) / source.quantity());
		}
		// A sale base whose minimum sale price is 1 would make the result negative, so it is
		// floored at zero.
		return Math.max(0L, result);
	}
}
