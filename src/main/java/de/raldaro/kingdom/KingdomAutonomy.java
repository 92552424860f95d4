/*
 * Keeps a memory per village pair of whether actual deliveries keep growing from one game day to
 * the next, and folds that into a habit score from 0 to 3 that can start an autonomous trade and
 * record one pending leader request. observe() adds elapsed ticks to the pair's row and re-scores
 * the habit against the last delivery baseline each time a full day is reached. between() shows
 * the stored request only while no signed deal, strain or settled supply need hides it. load()
 * checks saved data strictly, and any mismatch makes the whole memory opaque, which means
 * read-only, with toNbt() returning the saved payload unchanged.
 */
package de.raldaro.kingdom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Quiet, recovery-safe memory of repeated actual receipts between two council seats.
 */
public final class KingdomAutonomy {
	/**
	 * Ticks that must be credited before the habit is re-scored; load() also rejects stored tick
	 * counts at or above it.
	 */
	private static final long DAY = 24_000L;

	private final LivingKingdomsState state;
	/**
	 * Rows keyed by key(), holding the ordered left and right UUID strings, ticks, habit and
	 * baseline, and optionally request and requestSettled.
	 */
	private final Map<String, CompoundTag> pairs = new HashMap<>();
	/**
	 * Last observation tick per pair. It is never saved and load() clears it, so the first
	 * observation after loading or after a disconnect only restarts the clock.
	 */
	private final Map<String, Long> clocks = new HashMap<>();
	private Tag retained = new CompoundTag();
	private boolean opaque;

	KingdomAutonomy(LivingKingdomsState state) {
		this.state = state;
	}

	/**
	 * Also read-only whenever the relations or diplomacy state is, because scoring reads delivery
	 * counts and may start trades.
	 */
	public boolean readOnly() {
		return opaque || state.readOnly() || state.relations().readOnly()
				|| state.diplomacy().readOnly();
	}

	/**
	 * Sorts the two UUIDs so that (a, b) and (b, a) map to the same row.
	 */
	private static String key(UUID first, UUID second) {
		return first.compareTo(second) < 0
				? first + ":" + second
				: second + ":" + first;
	}

	public Optional<View> between(UUID first, UUID second) {
		if (readOnly() || first == null || second == null || first.equals(second)) {
			return Optional.empty();
		}
		CompoundTag row = pairs.get(key(first, second));
		if (row == null) {
			return Optional.empty();
		}
		KingdomDiplomacy.Type request = row.contains("request")
				? KingdomDiplomacy.Type.valueOf(row.getStringOr("request", ""))
				: null;
		// A request is hidden once a signed deal of that same type exists between the two
		// villages.
		if (request != null && state.diplomacy().between(first, second, request)
				.filter(deal -> deal.status() == KingdomDiplomacy.Status.SIGNED)
				.isPresent()) {
			request = null;
		}
		// Hiding the request here leaves it in the row, so observe() still sees it and never
		// issues a second one.
		if (row.getIntOr("habit", 0) == 0 || strained(first, second)
				|| row.getBooleanOr("requestSettled", false)) {
			request = null;
		}
		return Optional.of(new View(row.getIntOr("habit", 0), request));
	}

	/**
	 * Local observation: gaps longer than 40 ticks are not counted, and each
	 * step credits at most 20 ticks toward the next game day.
	 */
	boolean observe(UUID first, UUID second, long now, boolean connected,
			int leftPersonality, int rightPersonality, boolean shortage) {
		return observe(first, second, now, connected, leftPersonality, rightPersonality,
				shortage, 40L, 20L);
	}

	/**
	 * World-driven observation at a coarser interval: gaps of up to a minute are
	 * counted in full.
	 */
	boolean observeRemote(UUID first, UUID second, long now, boolean connected,
			int leftPersonality, int rightPersonality, boolean shortage) {
		return observe(first, second, now, connected, leftPersonality, rightPersonality,
				shortage, 20L * 60L, 20L * 60L);
	}

	/**
	 * Example with the local limits of 40 and 20: previous 100 and now 130 gives a gap of 30,
	 * which is credited as 20. A next call at 200 has a gap of 70, so nothing is credited but the
	 * clock moves to 200.
	 */
	private boolean observe(UUID first, UUID second, long now, boolean connected,
			int leftPersonality, int rightPersonality, boolean shortage,
			long maxGap, long maxCredit) {
		if (readOnly() || first == null || second == null || first.equals(second)
				|| now < 0 || state.village(first).isEmpty()
				|| state.village(second).isEmpty() || leftPersonality < 0
				|| leftPersonality > 3 || rightPersonality < 0
				|| rightPersonality > 3) {
			return false;
		}
		String key = key(first, second);
		// A disconnected pair loses only its clock, and its row and progress stay.
		if (!connected) {
			clocks.remove(key);
			return false;
		}
		// New pairs stop at 32768 rows, the same limit load() accepts.
		if (!pairs.containsKey(key) && pairs.size() >= 32768) {
			return false;
		}
		CompoundTag row = pairs.computeIfAbsent(key, ignored -> {
			CompoundTag fresh = new CompoundTag();
			fresh.putString("left", (first.compareTo(second) < 0 ? first : second).toString());
			fresh.putString("right", (first.compareTo(second) < 0 ? second : first).toString());
			fresh.putLong("ticks", 0L);
			fresh.putInt("habit", 0);
			fresh.putInt("baseline", 0);
			return fresh;
		});
		Long previous = clocks.get(key);
		// Times that do not move forward are ignored and leave the clock as it was.
		if (previous != null && now <= previous) {
			return false;
		}
		clocks.put(key, now);
		// The first observation after a reset only seeds the clock.
		if (previous == null || now - previous > maxGap) {
			return false;
		}
		// A supply request counts as settled as soon as one counted observation sees no shortage.
		if (row.getStringOr("request", "").equals("SUPPLY") && !shortage
				&& !row.getBooleanOr("requestSettled", false)) {
			row.putBoolean("requestSettled", true);
			state.setDirty();
		}
		long ticks = row.getLongOr("ticks", 0L) + Math.min(maxCredit, now - previous);
		if (ticks < DAY) {
			row.putLong("ticks", ticks);
			state.setDirty();
			return false;
		}
		// The surplus carries over, so 23990 stored plus 20 credited leaves 10.
		row.putLong("ticks", ticks - DAY);
		int deliveries = state.relations().between(first, second)
				.map(KingdomRelations.View::deliveries).orElse(0);
		// The habit rises by 1 if deliveries grew since the last day's baseline and otherwise
		// falls by 1, clamped to 0 to 3. For example, habit 1 with baseline 4 and deliveries 5
		// becomes 2.
		int habit = Math.max(0, Math.min(3, row.getIntOr("habit", 0)
				+ (deliveries > row.getIntOr("baseline", 0) ? 1 : -1)));
		row.putInt("habit", habit);
		row.putInt("baseline", deliveries);
		state.setDirty();
		// Strain is checked only after the new habit and baseline are saved, so a decline is still
		// recorded.
		if (strained(first, second)) {
			return false;
		}
		// This needs at least 3 deliveries and a habit of 2, or 3 if either leader has personality
		// 2, which also switches the terms to CAUTIOUS. It runs again on every day the pair still
		// qualifies.
		if (deliveries >= 3 && habit >= (leftPersonality != 2 && rightPersonality != 2 ? 2 : 3)) {
			state.diplomacy().autonomousTrade(first, second, leftPersonality != 2
					&& rightPersonality != 2 ? KingdomDiplomacy.Terms.BALANCED
					: KingdomDiplomacy.Terms.CAUTIOUS);
		}
		// Nothing in this class removes a request, so each pair records at most one.
		if (habit == 0 || row.contains("request")) {
			return false;
		}
		KingdomDiplomacy.Type request = shortage
				? KingdomDiplomacy.Type.SUPPLY : KingdomDiplomacy.Type.FRIENDSHIP;
		if (state.diplomacy().between(first, second, request).isPresent()) {
			return false;
		}
		row.putString("request", request.name());
		// Returns true only when a new request is recorded, which the caller uses to announce it.
		return true;
	}

	/** Broken, unrepaired loyalty or a paused contract between the two villages. */
	private boolean strained(UUID first, UUID second) {
		// Only contracts of the first village that also involve the second count toward a pause.
		return state.relations().between(first, second)
				.filter(view -> view.loyaltyBroken() && !view.loyaltyRepaired()).isPresent()
				|| state.diplomacy().contracts(first).stream()
						.anyMatch(deal -> (deal.left().equals(second) || deal.right().equals(second))
								&& deal.status() == KingdomDiplomacy.Status.PAUSED);
	}

	void load(Tag payload) {
		if (payload == null) {
			return;
		}
		// The raw payload is copied before any check, so an opaque state can hand it back intact.
		retained = payload.copy();
		clocks.clear();
		if (!(payload instanceof CompoundTag root)
				|| !(root.get("schema") instanceof IntTag)
				|| root.getIntOr("schema", 0) != 1
				|| !(root.get("pairs") instanceof ListTag rows)
				|| rows.size() > 32768) {
			opaque = true;
			return;
		}
		try {
			for (Tag value : rows) {
				// Row shape: ticks must be a LongTag in [0, DAY), habit an IntTag from 0 to 3, and
				// baseline a non-negative IntTag.
				if (!(value instanceof CompoundTag row) || !(row.get("ticks") instanceof LongTag)
						|| !(row.get("habit") instanceof IntTag)
						|| !(row.get("baseline") instanceof IntTag)
						|| row.getLongOr("ticks", -1) < 0 || row.getLongOr("ticks", DAY) >= DAY
						|| row.getIntOr("habit", -1) < 0 || row.getIntOr("habit", 4) > 3
						|| row.getIntOr("baseline", -1) < 0) {
					throw new IllegalArgumentException();
				}
				// A malformed or empty UUID string throws IllegalArgumentException, which the
				// catch below handles.
				UUID first = UUID.fromString(row.getStringOr("left", ""));
				UUID second = UUID.fromString(row.getStringOr("right", ""));
				int receipts = state.relations().between(first, second)
						.map(KingdomRelations.View::deliveries).orElse(0);
				// Left must sort before right, both villages must exist, and the baseline cannot
				// exceed the current delivery count.
				if (first.compareTo(second) >= 0 || state.village(first).isEmpty()
						|| state.village(second).isEmpty()
						|| row.getIntOr("baseline", 0) > receipts) {
					throw new IllegalArgumentException();
				}
				// A request must be a StringTag that names a Type other than TRADE. An unknown
				// name makes valueOf throw.
				if (row.contains("request") && (!(row.get("request") instanceof StringTag)
						|| KingdomDiplomacy.Type.valueOf(row.getStringOr("request", "")) == KingdomDiplomacy.Type.TRADE)) {
					throw new IllegalArgumentException();
				}
				// requestSettled is only allowed as a byte next to a SUPPLY request.
				if (row.contains("requestSettled") && (!(row.get("requestSettled") instanceof ByteTag)
						|| !row.getStringOr("request", "").equals("SUPPLY"))) {
					throw new IllegalArgumentException();
				}
				if (pairs.putIfAbsent(key(first, second), row.copy()) != null) {
					throw new IllegalArgumentException();
				}
			}
		} catch (RuntimeException bad) {
			// Any bad row discards every row, so a file is never half-loaded.
			pairs.clear();
			opaque = true;
		}
	}

	Tag toNbt() {
		if (opaque) {
			return retained.copy();
		}
		// Building on the retained root keeps unknown top-level keys, and sorting by key gives a
		// stable row order.
		CompoundTag root = retained instanceof CompoundTag saved
				? saved.copy() : new CompoundTag();
		root.putInt("schema", 1);
		ListTag rows = new ListTag();
		pairs.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(entry -> rows.add(entry.getValue().copy()));
		root.put("pairs", rows);
		return root;
	}

	/**
	 * A habit score plus the request currently worth voicing, or null.
	 */
	public record View(int habit, KingdomDiplomacy.Type request) {
	}
}
