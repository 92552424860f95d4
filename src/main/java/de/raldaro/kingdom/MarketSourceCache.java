package de.raldaro.kingdom;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Owns only validated acquisition bounds. Failed rebuilds withhold every source.
 */
public final class MarketSourceCache {
	private final Runnable invalidateQuotes;
	private MarketSourceClosure.Snapshot current;
	private long revision;

	public MarketSourceCache(Runnable invalidateQuotes) {
		this.invalidateQuotes = Objects.requireNonNull(invalidateQuotes);
	}

	public long revision() {
		return revision;
	}

	public boolean ready() {
		return current != null && current.complete();
	}

	public MarketPricePolicy.Source source(Identifier item) {
		return ready() ? current.bounds().source(item)
				: new MarketPricePolicy.Source(0, 1);
	}

	/** Withholds sources and invalidates quotes. False means the revision is exhausted or quote invalidation failed. */
	public boolean invalidate() {
		// Sources are withheld before the callback runs, so they stay withheld even if it throws.
		current = null;
		boolean available = revision < Long.MAX_VALUE;
		if (available) revision++;
		try {
			invalidateQuotes.run();
			return available;
		} catch (RuntimeException failed) {
			return false;
		}
	}

	/** Publishes a replacement only if it is complete and no newer invalidation happened during the build. */
	public boolean rebuild(Supplier<MarketSourceClosure.Snapshot> builder) {
		// The build is only valid for the revision its own invalidation produces.
		long ticket = revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1;
		if (!invalidate() || ticket != revision) return false;
		try {
			var next = Objects.requireNonNull(builder).get();
			// A concurrent invalidate during the builder bumps the revision, so the stale result
			// is dropped.
			if (ticket != revision || next == null || !next.complete()) return false;
			current = next;
			return true;
		} catch (RuntimeException failed) {
			return false;
		}
	}
}
