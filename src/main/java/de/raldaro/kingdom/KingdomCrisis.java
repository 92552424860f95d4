/*
 * Keeps at most one crisis per actor between a host village and another village, stored as NBT
 * rows keyed by the actor's UUID. Each row holds the "current" crisis tag and pacing memory: an
 * activity tick counter, lastCase, lastLoyalty, and a "seen" map from host:other pairs to the last
 * cycle used. start or startLoyalty creates a crisis, advance runs down its timer, and choose,
 * hear, delivered, ready and settleNaturally move it between phases. Every crisis mutation goes
 * through change, which bumps the revision and marks the shared state dirty. choose rejects a
 * caller whose id or revision is stale.
 */
package de.raldaro.kingdom;

import de.raldaro.shrine.VillageBondType;
import de.raldaro.village.VillageNeed;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;

/**
 * One durable crisis per actor. Its id is derived deterministically from the
 * actor, both villages and the cycle.
 */
public final class KingdomCrisis {
	/**
	 * OPEN and AID are the only phases whose timer advance counts down; RESOLVED and LAPSED are
	 * terminal and allow a new crisis to start.
	 */
	public enum Phase { OPEN, AID, WITHDRAWN, RECONCILING, READY, RESOLVED, LAPSED }
	public enum Choice { SUPPORT, KEEP_HOME, APOLOGIZE, REOPEN, DEFER }
	public enum Kind { SUPPLY, LOYALTY }
	/**
	 * Immutable snapshot decoded from a current tag; heard is a bitmask where 1 is the host and 2
	 * the other village, and delivery is the last accepted receipt sequence.
	 */
	public record View(UUID id, long revision, UUID host, UUID other, VillageNeed need, int cycle,
			int personality, boolean competing, Phase phase, int remaining, int heard,
			int delivery, Kind kind) {}

	private final LivingKingdomsState state;
	/**
	 * One row per actor, capped at 16384 by both start and load.
	 */
	private final Map<UUID, CompoundTag> records = new HashMap<>();
	/**
	 * Last loaded payload; toNbt keeps its extra root keys, and returns it unchanged while opaque.
	 */
	private Tag retained = new CompoundTag();
	/**
	 * Set only by load on a rejected payload; nothing in this class clears it.
	 */
	private boolean opaque;
	KingdomCrisis(LivingKingdomsState state) { this.state = state; }
	/**
	 * Also read-only whenever the shared state, diplomacy or relations store is.
	 */
	public boolean readOnly() {
		return opaque || state.readOnly() || state.diplomacy().readOnly()
				|| state.relations().readOnly();
	}

	public Optional<View> current(UUID actor) {
		// While read-only, current reports nothing, so every method that starts from current also
		// refuses.
		CompoundTag record = readOnly() ? null : records.get(actor);
		if (record == null || !(record.get("current") instanceof CompoundTag tag)) return Optional.empty();
		return Optional.of(view(tag));
	}

	/** The need the actor's current crisis asks to be delivered, if any. */
	public List<VillageNeed> requestedNeeds(UUID actor) {
		// Because && binds tighter than ||, AID always requests the need, while RECONCILING
		// requests it only for personality 1.
		return current(actor).filter(v -> v.phase == Phase.AID
				|| v.phase == Phase.RECONCILING && v.personality == 1)
				.map(v -> List.of(v.need)).orElse(List.of());
	}

	private static View view(CompoundTag tag) {
		// Missing strings default to "", which makes UUID.fromString or valueOf throw; load relies
		// on that to reject a row. A missing kind decodes as SUPPLY.
		return new View(UUID.fromString(tag.getStringOr("id", "")), tag.getLongOr("revision", 0),
				UUID.fromString(tag.getStringOr("host", "")), UUID.fromString(tag.getStringOr("other", "")),
				VillageNeed.valueOf(tag.getStringOr("need", "")), tag.getIntOr("cycle", 0),
				tag.getIntOr("personality", 0), tag.getBooleanOr("competing", false),
				Phase.valueOf(tag.getStringOr("phase", "")), tag.getIntOr("remaining", 0),
				tag.getIntOr("heard", 0), tag.getIntOr("delivery", 0),
				Kind.valueOf(tag.getStringOr("kind", "SUPPLY")));
	}
	private static boolean terminal(Phase phase) { return phase == Phase.RESOLVED || phase == Phase.LAPSED; }

	Optional<View> startLoyalty(UUID actor, UUID host, UUID withdrawing, VillageNeed need,
			int dayCycle, int personality) {
		CompoundTag memory = records.get(actor);
		// Loyalty crises are spaced by 192000 activity ticks: with lastLoyalty 10000 and activity
		// 150000 the gap is 140000, so none starts.
		if (memory != null && memory.contains("lastLoyalty")
				&& memory.getLongOr("activity", 0) - memory.getLongOr("lastLoyalty", 0) < 192000)
			return Optional.empty();
		// Needs a signed friendship that diplomacy reports as met, on top of the signed supply
		// treaty that start checks.
		boolean friends = state.diplomacy()
				.between(host, withdrawing, KingdomDiplomacy.Type.FRIENDSHIP)
				.filter(t -> t.status() == KingdomDiplomacy.Status.SIGNED && state.diplomacy().met(t))
				.isPresent();
		if (!friends) return Optional.empty();
		// Loyalty crises are always competing; load rejects a LOYALTY tag without that flag.
		Optional<View> created = start(actor, host, withdrawing, need, dayCycle, personality, true);
		if (created.isEmpty()) return created;
		change(actor, tag -> tag.putString("kind", Kind.LOYALTY.name()));
		CompoundTag row = records.get(actor);
		// Written straight into the row; the change call above has already marked the state dirty.
		row.putLong("lastLoyalty", row.getLongOr("activity", 0));
		return current(actor);
	}
	Optional<View> start(UUID actor, UUID host, UUID other, VillageNeed need, int dayCycle,
			int personality, boolean competing) {
		// Personality must be 0 to 3, and an actor with a non-terminal crisis cannot start
		// another.
		if (readOnly() || actor == null || host == null || other == null || host.equals(other)
				|| need == null || dayCycle < 0 || personality < 0 || personality > 3
				|| !state.canManageVillage(actor, host)
				|| current(actor).filter(v -> !terminal(v.phase)).isPresent()) return Optional.empty();
		boolean supply = state.diplomacy().between(host, other, KingdomDiplomacy.Type.SUPPLY)
				.filter(t -> t.status() == KingdomDiplomacy.Status.SIGNED).isPresent();
		if (!supply) return Optional.empty();
		CompoundTag old = records.get(actor);
		// Only new actors are refused at the cap; an existing actor reuses its row.
		if (old == null && records.size() >= 16384) return Optional.empty();
		// Works on copies so that any refusal below leaves the stored row untouched.
		CompoundTag record = old == null ? new CompoundTag() : old.copy();
		CompoundTag seen = record.get("seen") instanceof CompoundTag s ? s.copy() : new CompoundTag();
		String key = host + ":" + other;
		long activity = record.getLongOr("activity", 0L);
		// Refused when this pair was already used in this or a later cycle (seen 5, dayCycle 5
		// fails, 6 passes), when a new pair would exceed 1024 remembered pairs, or when fewer than
		// 48000 activity ticks have passed since the last case.
		if (seen.contains(key) && dayCycle <= seen.getIntOr(key, -1)
				|| !seen.contains(key) && seen.size() >= 1024
				|| record.contains("lastCase") && activity - record.getLongOr("lastCase", 0L) < 48000)
			return Optional.empty();
		CompoundTag tag = new CompoundTag();
		// Name-based UUID of actor:host:other:cycle, so the same inputs always yield the same id.
		tag.putString("id", UUID.nameUUIDFromBytes((actor + ":" + key + ":" + dayCycle)
				.getBytes(StandardCharsets.UTF_8)).toString());
		tag.putLong("revision", 0L);
		tag.putString("host", host.toString()); tag.putString("other", other.toString());
		tag.putString("need", need.name()); tag.putInt("cycle", dayCycle);
		tag.putInt("personality", personality); tag.putBoolean("competing", competing);
		tag.putString("phase", Phase.OPEN.name());
		// Granary villages and pasture fodder get one day of 24000 ticks and everything else two,
		// which keeps remaining within load's 48000 limit.
		int days = need.villageType() == VillageBondType.GRANARY || need == VillageNeed.PASTURE_FODDER ? 1 : 2;
		tag.putInt("remaining", days * 24000);
		tag.putInt("heard", 0); tag.putInt("delivery", 0); seen.putInt(key, dayCycle);
		record.put("seen", seen); record.putLong("activity", activity);
		// lastCase is stamped with the current activity, starting the 48000-tick gap checked
		// above.
		record.putLong("lastCase", activity); record.put("current", tag); records.put(actor, record);
		state.setDirty();
		return Optional.of(view(tag));
	}

	void advance(UUID actor, int ticks, boolean sourceLoaded) {
		// Ticks outside 1 to 20 are ignored, and nothing advances while the source is not loaded.
		if (readOnly() || !sourceLoaded || ticks < 1 || ticks > 20 || !records.containsKey(actor)) return;
		CompoundTag record = records.get(actor);
		long activity = record.getLongOr("activity", 0L);
		// Saturating add, so activity stops at Long.MAX_VALUE instead of wrapping.
		record.putLong("activity", activity > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : activity + ticks);
		Optional<View> current = current(actor);
		// Activity still grows for crises that are not running, so cooldowns keep progressing; the
		// row is dirty either way.
		if (current.filter(v -> v.phase == Phase.OPEN || v.phase == Phase.AID).isEmpty()) { state.setDirty(); return; }
		View crisis = current.get();
		// Clamped at zero: with 15 remaining and 20 ticks, remaining becomes 0 and the crisis
		// lapses.
		int remaining = Math.max(0, crisis.remaining - ticks);
		change(actor, tag -> { tag.putInt("remaining", remaining);
			if (remaining == 0) tag.putString("phase", Phase.LAPSED.name()); });
		state.setDirty();
	}

	boolean choose(UUID actor, UUID id, long revision, Choice choice) {
		Optional<View> optional = current(actor);
		if (optional.isEmpty() || choice == null) return false;
		View crisis = optional.get();
		// The caller must quote the crisis id and revision it saw; a revision at Long.MAX_VALUE
		// could not be bumped by change.
		if (!crisis.id.equals(id) || crisis.revision != revision || revision == Long.MAX_VALUE
				|| !state.canManageVillage(actor, crisis.host)) return false;
		Phase target;
		switch (choice) {
		// A loyalty crisis can only be supported after both villages were heard.
		case SUPPORT -> { if (crisis.phase != Phase.OPEN
				|| crisis.kind == Kind.LOYALTY && crisis.heard != 3) return false; target = Phase.AID; }
		// Loyalty preconditions are checked before pause is called, so a refusal here leaves the
		// supply treaty unpaused.
		case KEEP_HOME -> { if (crisis.kind == Kind.LOYALTY && (crisis.heard != 3
				|| !state.relations().canRemember(crisis.host, crisis.other)
				|| !state.diplomacy().canPause(actor, crisis.host, crisis.other,
					KingdomDiplomacy.Type.FRIENDSHIP))) return false;
			if (crisis.phase != Phase.OPEN || !state.diplomacy().pause(actor,
					crisis.host, crisis.other, crisis.id)) return false;
			if (crisis.kind == Kind.LOYALTY) { state.diplomacy().pause(actor, crisis.host, crisis.other,
					crisis.id, KingdomDiplomacy.Type.FRIENDSHIP);
				state.relations().remember(crisis.host, crisis.other, crisis.id, "loyalty"); } target = Phase.WITHDRAWN; }
		// Apologizing needs the other village (bit 2) heard again after withdrawal cleared the
		// mask.
		case APOLOGIZE -> { if (crisis.phase != Phase.WITHDRAWN || (crisis.heard & 2) == 0) return false; target = Phase.RECONCILING; }
		// As with KEEP_HOME, loyalty checks run before the supply reopen.
		case REOPEN -> { if (crisis.kind == Kind.LOYALTY && (!state.relations().canRemember(
					crisis.host, crisis.other) || !state.diplomacy().canReopen(actor,
					crisis.host, crisis.other, crisis.id, KingdomDiplomacy.Type.FRIENDSHIP)))
					return false;
			if (crisis.phase != Phase.READY || !state.diplomacy().reopen(actor,
					crisis.host, crisis.other, crisis.id)) return false;
			if (crisis.kind == Kind.LOYALTY) { state.diplomacy().reopen(actor, crisis.host, crisis.other,
					crisis.id, KingdomDiplomacy.Type.FRIENDSHIP);
				state.relations().remember(crisis.host, crisis.other, crisis.id, "reconciliation"); } target = Phase.RESOLVED; }
		case DEFER -> { if (crisis.phase != Phase.OPEN) return false; target = Phase.LAPSED; }
		default -> { return false; }
		}
		// heard is cleared on WITHDRAWN and RECONCILING so both villages must be heard again in
		// the new phase.
		return change(actor, tag -> { tag.putString("phase", target.name());
			if (target == Phase.WITHDRAWN || target == Phase.RECONCILING) tag.putInt("heard", 0);
			if (target == Phase.RECONCILING) {
				// Baselines taken when reconciliation starts: friendship revision and latest receipt.
				tag.putLong("meetingRevision", state.diplomacy().between(crisis.host,
						crisis.other, KingdomDiplomacy.Type.FRIENDSHIP)
						.map(KingdomDiplomacy.View::revision).orElse(-1L));
				// Only receipts with a sequence above this baseline count toward freight repair.
				tag.putInt("repairSequence", state.relations().latestReceipt(
					crisis.host, crisis.other, actor));
				tag.putInt("delivery", 0); } });
	}
	long meetingBaseline(UUID actor) {
		// -1 when there is no current crisis or no recorded baseline.
		return current(actor).isEmpty() ? -1L : records.get(actor).get("current")
				instanceof CompoundTag tag ? tag.getLongOr("meetingRevision", -1L) : -1L;
	}
	private int repairSequence(UUID actor) {
		// Assumes the actor has a current tag; a crisis that never reconciled reads as 0.
		return ((CompoundTag) records.get(actor).get("current")).getIntOr("repairSequence", 0);
	}
	boolean freshRepairDelivery(UUID actor) {
		// True only while reconciling and a receipt newer than the baseline exists.
		return current(actor).filter(v -> v.phase == Phase.RECONCILING
				&& state.relations().latestReceipt(v.host, v.other, actor) > repairSequence(actor)).isPresent();
	}

	boolean hear(UUID actor, UUID village) {
		Optional<View> current = current(actor);
		if (current.isEmpty() || terminal(current.get().phase)) return false;
		View v = current.get();
		// Bit 1 marks the host village as heard, bit 2 the other one.
		int bit = v.host.equals(village) ? 1 : v.other.equals(village) ? 2 : 0;
		// Unknown villages and villages already heard are rejected without bumping the revision.
		if (bit == 0 || (v.heard & bit) != 0) return false;
		boolean changed = change(actor, tag -> tag.putInt("heard", v.heard | bit));
		// Hearing can complete aid or freight repair, so both completion checks run after every
		// change.
		finishAid(actor); finishFreightRepair(actor); return changed;
	}

	/** Records a delivery that is backed by a matching receipt. */
	boolean delivered(UUID actor, UUID host, UUID other, int sequence, Item cargo) {
		Optional<View> current = current(actor); if (current.isEmpty()) return false;
		// Accepted in AID, or in freight-repair reconciliation when the sequence is newer than the
		// baseline; the cargo must match the need and relations must hold that exact receipt.
		View v = current.get(); if (!(v.phase == Phase.AID || v.phase == Phase.RECONCILING
			&& v.personality == 1 && sequence > repairSequence(actor))
				|| !v.host.equals(host) || !v.other.equals(other) || cargo == null
				|| !v.need.matches(cargo) || sequence <= 0
				|| !state.relations().hasReceipt(host, other, actor, sequence)) return false;
		// Each accepted delivery overwrites the previous sequence rather than accumulating.
		boolean changed = change(actor, tag -> tag.putInt("delivery", sequence));
		finishAid(actor); finishFreightRepair(actor); return changed;
	}
	private void finishFreightRepair(UUID actor) {
		Optional<View> current = current(actor);
		// Delegates to ready, which further requires both villages heard.
		if (current.filter(v -> v.phase == Phase.RECONCILING && v.personality == 1
				&& v.delivery > repairSequence(actor)
				&& state.relations().hasReceipt(v.host, v.other, actor, v.delivery)).isPresent())
			ready(actor, true);
	}
	private void finishAid(UUID actor) {
		Optional<View> optional = current(actor); if (optional.isEmpty()) return;
		View v = optional.get();
		// relations.aid is only consulted once both villages are heard and a delivery exists; the
		// crisis resolves only when it returns true.
		if (v.phase == Phase.AID && v.heard == 3 && v.delivery > 0
				&& state.relations().aid(v.host, v.other, actor, v.delivery))
			change(actor, tag -> tag.putString("phase", Phase.RESOLVED.name()));
	}
	/**
	 * The caller decides whether the living service is satisfied; without it the phase never
	 * becomes READY.
	 */
	boolean ready(UUID actor, boolean livingServiceSatisfied) {
		Optional<View> current = current(actor);
		return livingServiceSatisfied && current.filter(v -> v.phase == Phase.RECONCILING
				&& v.heard == 3).isPresent()
				&& change(actor, tag -> tag.putString("phase", Phase.READY.name()));
	}

	boolean settleNaturally(UUID actor) {
		// Only a running crisis (OPEN or AID) can settle on its own.
		return current(actor).filter(v -> v.phase == Phase.OPEN || v.phase == Phase.AID).isPresent()
				&& change(actor, tag -> tag.putString("phase", Phase.RESOLVED.name()));
	}
	private boolean change(UUID actor, Consumer<CompoundTag> mutation) {
		Optional<View> optional = current(actor);
		if (optional.isEmpty() || optional.get().revision == Long.MAX_VALUE) return false;
		CompoundTag record = records.get(actor);
		// The tag is mutated on a copy and swapped in, so a failing mutation leaves the stored
		// crisis as it was.
		CompoundTag tag = ((CompoundTag) record.get("current")).copy();
		mutation.accept(tag); tag.putLong("revision", optional.get().revision + 1L); record.put("current", tag);
		state.setDirty(); return true;
	}
	void load(Tag payload) {
		// The copy is kept before validation, so a rejected payload is still written back exactly
		// as loaded.
		if (payload == null) return; retained = payload.copy();
		// Anything other than an int schema of 1 with at most 16384 actor rows is kept only as
		// opaque data.
		if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag)
				|| root.getIntOr("schema", 0) != 1 || !(root.get("actors") instanceof ListTag rows)
				|| rows.size() > 16384) { opaque = true; return; }
		// Any malformed row throws; the catch marks the store opaque and clears every row, so no
		// partial load survives.
		try { for (Tag tag : rows) { if (!(tag instanceof CompoundTag row)
				|| !(row.get("activity") instanceof LongTag) || !(row.get("lastCase") instanceof LongTag)
				|| !(row.get("seen") instanceof CompoundTag seen) || seen.size() > 1024
				|| !(row.get("current") instanceof CompoundTag current)) throw new IllegalArgumentException();
			// A missing or malformed actor string throws here and rejects the whole payload.
			UUID actor = UUID.fromString(row.getStringOr("actor", "")); View view = view(current);
			for (String key : List.of("cycle", "personality", "remaining", "heard", "delivery"))
				if (!(current.get(key) instanceof IntTag)) throw new IllegalArgumentException();
			// Range checks mirror what start produces, and both villages must still exist.
			if (!(current.get("revision") instanceof LongTag)
					|| !(current.get("competing") instanceof ByteTag)
					|| actor.equals(BuildingSessionPolicy.NONE) || view.id.equals(BuildingSessionPolicy.NONE)
					|| view.host.equals(view.other) || state.village(view.host).isEmpty()
					|| state.village(view.other).isEmpty() || view.revision < 0 || view.cycle < 0
					|| view.personality < 0 || view.personality > 3 || view.remaining < 0
					|| view.remaining > 48000 || view.heard < 0 || view.heard > 3
					|| view.delivery < 0 || row.getLongOr("activity", -1) < 0
					|| row.getLongOr("lastCase", -1) < 0
					|| row.getLongOr("lastCase", 0) > row.getLongOr("activity", 0)) throw new IllegalArgumentException();
			if (current.contains("kind") && !(current.get("kind") instanceof StringTag)
					|| view.kind == Kind.LOYALTY && !view.competing)
				throw new IllegalArgumentException();
			if (row.contains("lastLoyalty") && (!(row.get("lastLoyalty") instanceof LongTag)
					|| row.getLongOr("lastLoyalty", -1) < 0
					|| row.getLongOr("lastLoyalty", 0) > row.getLongOr("activity", 0)))
				throw new IllegalArgumentException();
			if (current.contains("meetingRevision") && (!(current.get("meetingRevision") instanceof LongTag)
					|| current.getLongOr("meetingRevision", -2) < -1)) throw new IllegalArgumentException();
			// Reconciling and ready crises need the baselines that choose stores when
			// reconciliation begins.
			if ((view.phase == Phase.RECONCILING || view.phase == Phase.READY)
					&& (!current.contains("meetingRevision")
					|| !(current.get("repairSequence") instanceof IntTag)))
				throw new IllegalArgumentException();
			if (current.contains("repairSequence")
					&& (!(current.get("repairSequence") instanceof IntTag)
					|| current.getIntOr("repairSequence", -1) < 0))
				throw new IllegalArgumentException();
			// A recorded delivery must still be backed by its receipt.
			if (view.delivery > 0 && !state.relations().hasReceipt(view.host, view.other,
					actor, view.delivery)) throw new IllegalArgumentException();
			for (String pair : seen.keySet()) {
				// Each seen key must be two 36-character UUID strings joined by a colon, with a
				// non-negative cycle.
				if (!pair.matches("[0-9a-fA-F-]{36}:[0-9a-fA-F-]{36}") || !(seen.get(pair) instanceof IntTag)
						|| seen.getIntOr(pair, -1) < 0) throw new IllegalArgumentException();
				String[] ids = pair.split(":"); UUID.fromString(ids[0]); UUID.fromString(ids[1]); }
			// The crisis's own pair must be seen at or after its cycle, and a duplicate actor
			// rejects the payload.
			if (seen.getIntOr(view.host + ":" + view.other, -1) < view.cycle
					|| records.putIfAbsent(actor, row.copy()) != null) throw new IllegalArgumentException();
			}}
		catch (RuntimeException malformed) { opaque = true; records.clear(); }
	}
	/**
	 * Rows are sorted by actor UUID so that saving gives a stable order; other root keys from the
	 * loaded payload are carried over.
	 */
	Tag toNbt() {
		if (opaque) return retained.copy();
		CompoundTag root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
		root.putInt("schema", 1); ListTag rows = new ListTag();
		records.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
			CompoundTag row = entry.getValue().copy(); row.putString("actor", entry.getKey().toString());
			rows.add(row); });
		root.put("actors", rows); return root;
	}
}
