/*
 * Stores one player's intro request state for one village as flat keys under "village_intro." in
 * trade-route ints, strings and flags. A per-village credit copy under "intro_credits.<village>."
 * keeps completions when the player switches villages. open creates the state lazily, and only
 * while no intro key exists. writable validates the whole schema, and each mutator (rebind, accept
 * through offers, cancel, complete, harvest) refuses to act unless it passes. The completed mask
 * holds one bit per request type, capped at two bits.
 */
package de.raldaro.shrine;

import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PlayerQuestData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Personal, schema-checked intro request state for one village. */
final class VillageIntroRequestProgress {
	/**
	 * Also used by the journal port to read the same keys directly.
	 */
	static final String PREFIX = "village_intro.";
	private final PlayerQuestData data;

	private VillageIntroRequestProgress(PlayerQuestData data) { this.data = data; }

	/**
	 * Throws IllegalArgumentException for null data, a null village or a negative courtesy count.
	 * It returns a wrapper even when nothing was created or the stored state is invalid, so
	 * callers must check writable().
	 */
	static VillageIntroRequestProgress open(PlayerQuestData data, UUID village,
			int courtesyBefore, boolean legacyDeepBond) {
		if (data == null || village == null || courtesyBefore < 0)
			throw new IllegalArgumentException("Invalid intro context");
		VillageIntroRequestProgress progress = new VillageIntroRequestProgress(data);
		// True only when no int, string or flag key carries the intro prefix.
		boolean absent = data.getTradeRouteIntState().keySet().stream()
				.noneMatch(k -> k.startsWith(PREFIX))
				&& data.getTradeRouteStringState().keySet().stream()
						.noneMatch(k -> k.startsWith(PREFIX))
				&& data.getTradeRouteFlags().stream().noneMatch(k -> k.startsWith(PREFIX));
		// The creation needs a valid generation and a consistent credit for the village. The
		// completed mask is seeded from that credit, so completions from an earlier binding carry
		// over.
		if (absent && data.validProgressGeneration() && validCredit(data, village)) {
			data.setTradeRouteInt(PREFIX + "schema", 1);
			data.setTradeRouteInt(PREFIX + "generation", data.progressGeneration());
			data.setTradeRouteString(PREFIX + "village", village.toString());
			data.setTradeRouteString(PREFIX + "episode", UUID.randomUUID().toString());
			data.setTradeRouteInt(PREFIX + "revision", 1);
			data.setTradeRouteInt(PREFIX + "completed", creditMask(data, village));
			progress.saveCredit();
			// State is only created while no intro keys exist; enough prior completions
			// or trusted state mark the intro as finished right away.
			if (courtesyBefore >= 2 || legacyDeepBond)
				data.setTradeRouteFlag(PREFIX + "finished", true);
		}
		return progress;
	}
	UUID village() { return uuid("village"); }
	UUID episode() { return uuid("episode"); }
	/**
	 * Unparsable stored ids yield null, which writable() rejects.
	 */
	private UUID uuid(String key) { try { return UUID.fromString(data.getTradeRouteString(PREFIX + key)); } catch (IllegalArgumentException invalid) { return null; } }
	private int mask() { return data.getTradeRouteInt(PREFIX + "completed"); }
	VillageIntroRequestType active() { return VillageIntroRequestType.fromId(data.getTradeRouteString(PREFIX + "active")); }
	/**
	 * Mask rule: only bits 0 to 2 may be set, and at most two of them. So 5 (0b101) passes, while
	 * 7 (three bits) and 8 (out of range) fail. An active request must be a known type that is not
	 * already completed. At most two payments may be recorded, and any existing credit must be
	 * valid and carry the same mask.
	 */
	boolean writable() {
		int mask = this.mask(); String active = this.data.getTradeRouteString(PREFIX + "active");
		return this.data.validProgressGeneration()
				&& this.data.getTradeRouteInt(PREFIX + "schema") == 1
				&& this.village() != null && this.episode() != null
				&& this.data.getTradeRouteInt(PREFIX + "generation") == this.data.progressGeneration()
				&& this.data.getTradeRouteInt(PREFIX + "revision") == 1
				&& mask >= 0 && (mask & ~7) == 0 && Integer.bitCount(mask) <= 2
				&& (active.isEmpty() || this.active() != null && (mask & this.active().bit()) == 0)
				&& this.validHarvests() && this.paidCount() <= 2
				&& validCredit(this.data, this.village())
				&& (creditAbsent(this.data, this.village())
						|| creditMask(this.data, this.village()) == mask);
	}

	/**
	 * The trailing dot separates the village id from the field name.
	 */
	static String creditPrefix(UUID village) { return "intro_credits." + village + "."; }

	private static boolean creditAbsent(PlayerQuestData data, UUID village) {
		String prefix = creditPrefix(village);
		return data.getTradeRouteIntState().keySet().stream().noneMatch(k -> k.startsWith(prefix))
				&& data.getTradeRouteStringState().keySet().stream()
						.noneMatch(k -> k.startsWith(prefix))
				&& data.getTradeRouteFlags().stream().noneMatch(k -> k.startsWith(prefix));
	}

	private static int creditMask(PlayerQuestData data, UUID village) {
		return data.getTradeRouteInt(creditPrefix(village) + "completed");
	}

	/**
	 * A missing credit counts as valid. An existing one may hold only the schema, generation and
	 * completed int keys, with schema 1, the current generation and the same mask bounds as the
	 * live mask.
	 */
	private static boolean validCredit(PlayerQuestData data, UUID village) {
		if (creditAbsent(data, village)) return true;
		String prefix = creditPrefix(village); int mask = creditMask(data, village);
		return data.getTradeRouteInt(prefix + "schema") == 1
				&& data.getTradeRouteInt(prefix + "generation") == data.progressGeneration()
				&& mask >= 0 && (mask & ~7) == 0 && Integer.bitCount(mask) <= 2
				&& data.getTradeRouteIntState().keySet().stream().filter(k -> k.startsWith(prefix))
						.allMatch(k -> k.equals(prefix + "schema") || k.equals(prefix + "generation")
								|| k.equals(prefix + "completed"))
				&& data.getTradeRouteStringState().keySet().stream().noneMatch(k -> k.startsWith(prefix))
				&& data.getTradeRouteFlags().stream().noneMatch(k -> k.startsWith(prefix));
	}

	/**
	 * Writes under whichever village is bound at the time of the call, so the order of calls
	 * around a village switch decides which credit is updated.
	 */
	private void saveCredit() {
		String prefix = creditPrefix(this.village());
		this.data.setTradeRouteInt(prefix + "schema", 1);
		this.data.setTradeRouteInt(prefix + "generation", this.data.progressGeneration());
		this.data.setTradeRouteInt(prefix + "completed", this.mask());
	}

	/**
	 * Refused when the state is not writable, the target is the current village, or the target's
	 * credit is invalid. The old village's credit is saved first, then the target's cached mask is
	 * loaded.
	 */
	boolean rebind(UUID next, int courtesyBefore, boolean legacyDeepBond) {
		if (!this.writable() || next == null || next.equals(this.village())
				|| courtesyBefore < 0 || !validCredit(this.data, next)) return false;
		// Save the old village's credit before rebinding.
		this.saveCredit();
		int cached = creditMask(this.data, next);
		// Switch to the new village and clear the active request and harvest progress.
		this.data.setTradeRouteString(PREFIX + "village", next.toString());
		// A new episode makes any journal transaction prepared for the previous village fail its
		// identity check.
		this.data.setTradeRouteString(PREFIX + "episode", UUID.randomUUID().toString());
		this.data.setTradeRouteInt(PREFIX + "completed", cached);
		this.data.setTradeRouteString(PREFIX + "active", "");
		for (int slot = 0; slot < 8; slot++)
			this.data.setTradeRouteString(PREFIX + "harvest." + slot, "");
		this.data.setTradeRouteInt(PREFIX + "harvest_count", 0);
		// The flag is set when there were at least two prior completions, a legacy deep bond, or
		// the cached mask already has two bits, e.g. 3 (0b011).
		this.data.setTradeRouteFlag(PREFIX + "finished",
				courtesyBefore >= 2 || legacyDeepBond || Integer.bitCount(cached) >= 2);
		// Writes the credit for the new village so it matches the loaded mask.
		this.saveCredit();
		return true;
	}

	/**
	 * The count must lie between 0 and the harvest target and be nonzero only while HARVEST_HELP
	 * is active. With a count of 2, slots 0 and 1 must hold distinct parseable UUIDs and slots 2
	 * to 7 must be empty.
	 */
	private boolean validHarvests() {
		int count = this.harvestCount();
		if (count < 0 || count > VillageIntroRequestType.HARVEST_HELP.target()
				|| count != 0 && this.active() != VillageIntroRequestType.HARVEST_HELP) return false;
		HashSet<UUID> seen = new HashSet<>();
		for (int slot = 0; slot < VillageIntroRequestType.HARVEST_HELP.target(); slot++) {
			String raw = this.data.getTradeRouteString(PREFIX + "harvest." + slot);
			if (slot < count) {
				try { if (!seen.add(UUID.fromString(raw))) return false; }
				catch (IllegalArgumentException invalid) { return false; }
			} else if (!raw.isEmpty()) return false;
		}
		return true;
	}
	/**
	 * Empty when the state is not writable, the courtesy lies outside 0 to 1, the intro is
	 * finished (passed in or stored), or two requests are done. Otherwise it lists the uncompleted
	 * types in enum order: mask 1 offers PATH_STONE and HARVEST_HELP.
	 */
	List<VillageIntroRequestType> offers(int courtesy, boolean finished) {
		if (!this.writable() || courtesy < 0 || courtesy >= 2 || finished
				|| this.data.hasTradeRouteFlag(PREFIX + "finished") || Integer.bitCount(this.mask()) >= 2)
			return List.of();
		return Arrays.stream(VillageIntroRequestType.values())
				.filter(type -> (this.mask() & type.bit()) == 0).toList();
	}

	/**
	 * Needs the current catalog revision and no active request; the writable check happens inside
	 * offers.
	 */
	boolean accept(VillageIntroRequestType type, int catalog, int courtesy, boolean finished) {
		if (type == null || catalog != VillageIntroRequestType.CATALOG_REVISION
				|| this.active() != null || !this.offers(courtesy, finished).contains(type)) return false;
		this.data.setTradeRouteString(PREFIX + "active", type.id());
		return true;
	}

	boolean cancel(VillageIntroRequestType type) {
		if (!this.writable() || type == null || this.active() != type) return false;
		this.data.setTradeRouteString(PREFIX + "active", "");
		this.data.setTradeRouteInt(PREFIX + "harvest_count", 0);
		for (int slot = 0; slot < 8; slot++)
			this.data.setTradeRouteString(PREFIX + "harvest." + slot, "");
		// Rotating the episode makes a journal transaction prepared for the cancelled request fail
		// its identity check.
		this.data.setTradeRouteString(PREFIX + "episode", UUID.randomUUID().toString());
		return true;
	}

	int paidCount() {
		int count = 0;
		for (VillageIntroRequestType type : VillageIntroRequestType.values())
			if (PersonalResetReceipts.has(this.data, PREFIX + type.id())) count++;
		return count;
	}
	/**
	 * A payment is due only while fewer than two receipts exist and the active type has none yet.
	 */
	boolean paysActive() {
		return this.active() != null && this.paidCount() < 2
				&& !PersonalResetReceipts.has(this.data, PREFIX + this.active().id());
	}
	/**
	 * HARVEST_HELP completes only once all of its harvests are recorded.
	 */
	boolean complete(VillageIntroRequestType type) {
		if (!this.writable() || type == null || this.active() != type
				|| type == VillageIntroRequestType.HARVEST_HELP
						&& this.harvestCount() != VillageIntroRequestType.HARVEST_HELP.target())
			return false;
		// This must run before the active request is cleared, because paysActive reads the active
		// type.
		if (this.paysActive()) PersonalResetReceipts.record(this.data,
				PREFIX + type.id());
		this.data.setTradeRouteInt(PREFIX + "completed", this.mask() | type.bit());
		// Updates the credit right after the mask changes, so the credit keeps matching and
		// writable() stays true.
		this.saveCredit();
		this.data.setTradeRouteString(PREFIX + "active", "");
		for (int slot = 0; slot < VillageIntroRequestType.HARVEST_HELP.target(); slot++)
			this.data.setTradeRouteString(PREFIX + "harvest." + slot, "");
		this.data.setTradeRouteInt(PREFIX + "harvest_count", 0);
		return true;
	}
	int harvestCount() { return this.data.getTradeRouteInt(PREFIX + "harvest_count"); }
	/**
	 * A harvest id already in a filled slot is rejected. A new one goes into the slot at the
	 * current count before the count is raised.
	 */
	boolean harvest(UUID harvest) {
		if (!this.writable() || harvest == null
				|| this.active() != VillageIntroRequestType.HARVEST_HELP
				|| this.harvestCount() >= VillageIntroRequestType.HARVEST_HELP.target()) return false;
		for (int slot = 0; slot < this.harvestCount(); slot++)
			if (harvest.toString().equals(this.data.getTradeRouteString(PREFIX + "harvest." + slot)))
				return false;
		int count = this.harvestCount();
		this.data.setTradeRouteString(PREFIX + "harvest." + count, harvest.toString());
		this.data.setTradeRouteInt(PREFIX + "harvest_count", count + 1);
		return true;
	}
}
