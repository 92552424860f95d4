/*
 * Keeps one player's trading session with one trader visit and checks every request for drift in
 * identity, location and timing. validate compares the caller against the fixed fields and a tick
 * that may not go backwards. offer publishes a set of quotes and take hands one out. offer, take
 * and a change of lots each run advance, which bumps revision and drops all offers, so clients
 * holding an older revision get STALE. Once close runs, the session stays closed.
 */
package de.raldaro.kingdom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Owns one authenticated desk and the immutable identities of the offers it exposed.
 */
public final class MarketSessionPolicy {
	private static final UUID NONE = new UUID(0, 0);

	private final UUID id = UUID.randomUUID();
	private final UUID owner;
	private final UUID trader;
	private final UUID body;
	private final UUID visit;
	private final String dimension;
	private final long generation;
	private final long opened;
	private long revision;
	/**
	 * Highest tick seen by validate; a request with an earlier tick is INVALID.
	 */
	private long lastObserved;
	private int lots = 1;
	private boolean closed;
	private Map<UUID, KingdomMarketLedger.Quote> offered = Map.of();

	/**
	 * Result of validating a session request.
	 */
	public enum Access { ALLOWED, INVALID, EXPIRED, STALE }

	public MarketSessionPolicy(UUID owner, String dimension, UUID trader, UUID body,
			long generation, UUID visit, long tick) {
		if (!identity(owner) || !identity(trader) || !identity(body) || !identity(visit)
				|| dimension == null || dimension.isBlank() || dimension.length() > 128
				|| generation < 0 || tick < 0) {
			throw new IllegalArgumentException("Invalid market session");
		}
		this.owner = owner;
		this.dimension = dimension;
		this.trader = trader;
		this.body = body;
		this.generation = generation;
		this.visit = visit;
		opened = tick;
		lastObserved = tick;
	}

	public Access validate(UUID actor, UUID session, String currentDimension,
			UUID currentBody, long currentGeneration, long tick,
			long expectedRevision) {
		// Identity and ordering failures take precedence over expiry and staleness.
		if (closed || !owner.equals(actor) || !id.equals(session)
				|| !dimension.equals(currentDimension) || !body.equals(currentBody)
				|| generation != currentGeneration || tick < lastObserved) {
			return Access.INVALID;
		}
		// Recorded before the expiry and revision checks, so even EXPIRED or STALE requests move
		// the clock forward.
		lastObserved = tick;
		// Lifetime counts from opening, not from last use: a session opened at 100 still passes at
		// tick 1300 and is EXPIRED at 1301.
		if (tick - opened > 1200L) return Access.EXPIRED;
		return expectedRevision == revision ? Access.ALLOWED : Access.STALE;
	}

	/**
	 * Replaces the offered quotes; every call, even with an empty list, retires the prior ones.
	 */
	public void offer(List<KingdomMarketLedger.Quote> quotes) {
		if (closed) throw new IllegalStateException("Closed market session");
		if (quotes == null || quotes.size() > 16) {
			throw new IllegalArgumentException("Unbounded private offers");
		}
		HashMap<UUID, KingdomMarketLedger.Quote> next = new HashMap<>();
		for (KingdomMarketLedger.Quote quote : quotes) {
			// Each quote must belong to this owner, trader and visit and match the current lots,
			// and a repeated quote id fails through putIfAbsent. Any failure throws before
			// advance, so revision and the current offers stay as they were.
			if (quote == null || !identity(quote.id()) || !owner.equals(quote.actor())
					|| !trader.equals(quote.trader()) || !visit.equals(quote.visit())
					|| quote.side() == null || quote.sku() == null
					|| !quote.sku().matches("[a-z0-9_]{1,32}")
					|| quote.lots() != lots || quote.quantity() < 1
					|| quote.quantity() > 128
					|| quote.price() < 1 || quote.price() > 3_000_000_000L
					|| quote.revision() < 0 || quote.needRevision() < 0
					|| quote.expires() < opened
					|| next.putIfAbsent(quote.id(), quote) != null) {
				throw new IllegalArgumentException("Invalid private quote");
			}
		}
		advance();
		offered = Map.copyOf(next);
	}

	public Optional<KingdomMarketLedger.Quote> take(UUID actor, UUID session,
			String currentDimension, UUID currentBody, long currentGeneration,
			long tick, long expectedRevision, UUID quoteId) {
		if (validate(actor, session, currentDimension, currentBody, currentGeneration,
				tick, expectedRevision) != Access.ALLOWED) return Optional.empty();
		KingdomMarketLedger.Quote quote = offered.get(quoteId);
		// Expiry is inclusive: a quote with expires 500 can still be taken at tick 500.
		if (quote == null || tick > quote.expires()) return Optional.empty();
		// Taking one quote retires the whole set and bumps revision, so the next take needs a
		// fresh offer and the new revision.
		advance();
		return Optional.of(quote);
	}

	public void setLots(int lots) {
		// The range check runs before the closed check. Setting the current value again changes
		// nothing and keeps the offers alive.
		if (lots < 1 || lots > 2) {
			throw new IllegalArgumentException("Invalid market quantity");
		}
		if (closed) throw new IllegalStateException("Closed market session");
		if (this.lots != lots) {
			advance();
			this.lots = lots;
		}
	}

	private void advance() {
		// Closing at the ceiling keeps revision from overflowing, and the session cannot be used
		// afterwards.
		if (revision == Long.MAX_VALUE) {
			close();
			throw new IllegalStateException("Exhausted market session");
		}
		revision++;
		offered = Map.of();
	}

	private static boolean identity(UUID id) {
		return id != null && !id.equals(NONE);
	}

	public void close() {
		closed = true;
		offered = Map.of();
	}

	public UUID id() { return id; }
	public UUID owner() { return owner; }
	public UUID trader() { return trader; }
	public UUID body() { return body; }
	public UUID visit() { return visit; }
	public String dimension() { return dimension; }
	public long generation() { return generation; }
	public long revision() { return revision; }
	public int lots() { return lots; }
}
