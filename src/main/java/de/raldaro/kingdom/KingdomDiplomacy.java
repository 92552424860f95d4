/*
 * Keeps diplomacy contracts between two villages, one per unordered village pair and contract
 * Type, as immutable View records beside a per-contract NBT payload that holds negotiation
 * answers, pause causes, meeting bookkeeping and autonomy evidence. offer creates or revises a
 * PROPOSED contract, respond records the partner's reaction and accept signs it; friendships stop
 * at PREPARED until invite and finishMeeting complete a leader visit. pause, prepareRepairMeeting
 * and reopen move signed contracts back through PAUSED or PROPOSED. Almost every change goes
 * through revise or a new View with revision + 1, so callers must pass the revision they last saw.
 * load validates saved rows and on any inconsistency turns the whole store opaque, after which
 * every query is empty and toNbt writes the loaded data back unchanged.
 */
package de.raldaro.kingdom;

import de.raldaro.village.VillageNeed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;

/** Stores diplomacy contracts, one per village pair and contract type. */
public final class KingdomDiplomacy {
	public enum Type {TRADE, SUPPLY, FRIENDSHIP}
	public enum Terms {BALANCED, NEEDS_FIRST, CAUTIOUS}
	/**
	 * PREPARED is only valid for FRIENDSHIP contracts (load rejects it for other types), and
	 * PAUSED is never valid for TRADE.
	 */
	public enum Status {PROPOSED, PREPARED, SIGNED, PAUSED}

	/** Immutable public view. Mutation happens only through explicit state methods. */
	public record View(UUID id, UUID left, UUID right, Type type, long revision, Status status, Terms terms,
			UUID from, UUID proposer, UUID acceptor, long leftRevision, long rightRevision) {}

	/**
	 * Supplies village revisions, manager rights, relations, autonomy, anchors and people, and
	 * receives setDirty after each change.
	 */
	private final LivingKingdomsState state;
	/**
	 * Keyed by the id derived from the ordered pair and type, so the same two villages hold at
	 * most one contract of each Type.
	 */
	private final Map<UUID, View> contracts = new HashMap<>();
	/**
	 * Extra per-contract keys persisted with the row; entries are replaced by edited copies rather
	 * than edited in place, except in clearMeeting.
	 */
	private final Map<UUID, CompoundTag> payloads = new HashMap<>();
	/**
	 * Last loaded tag, kept so unknown top-level keys survive saving and so an opaque store can be
	 * written back verbatim.
	 */
	private Tag retained = new CompoundTag();
	/**
	 * Set by failed loads or failed autonomy evidence; it is never cleared afterwards.
	 */
	private boolean opaque;

	KingdomDiplomacy(LivingKingdomsState state) { this.state = state; }

	/**
	 * True when this store or the whole state is read-only; every public query then returns an
	 * empty result.
	 */
	public boolean readOnly() { return opaque || state.readOnly(); }

	/**
	 * Answers only for the exact current View; a stale copy with an older revision yields empty.
	 */
	public Optional<KingdomNegotiation.Answer> answer(View deal) {
		if (readOnly() || deal == null || !deal.equals(contracts.get(deal.id))) return Optional.empty();
		CompoundTag payload = payloads.get(deal.id);
		if (payload == null || !payload.contains("reaction")) return Optional.empty();
		VillageNeed need = payload.contains("taskNeed") ? VillageNeed.valueOf(payload.getStringOr("taskNeed", "")) : null;
		KingdomNegotiation.Reaction reaction = KingdomNegotiation.Reaction.valueOf(payload.getStringOr("reaction", ""));
		// A delivery answer whose task was completed is reported as READY, so accept treats a
		// fulfilled supply request like a plain agreement.
		if (reaction == KingdomNegotiation.Reaction.DELIVERY && payload.getBooleanOr("taskDone", false))
			reaction = KingdomNegotiation.Reaction.READY;
		return Optional.of(new KingdomNegotiation.Answer(reaction,
				Terms.valueOf(payload.getStringOr("preferred", "")), need, payload.getIntOr("personality", 0)));
	}

	/**
	 * Records the partner's reaction to a PROPOSED contract without changing its revision;
	 * DELIVERY is allowed only for SUPPLY, and READY or DELIVERY must prefer exactly the
	 * contract's terms.
	 */
	boolean respond(View deal, KingdomNegotiation.Answer answer) {
		if (readOnly() || deal == null || answer == null || deal.status != Status.PROPOSED ||
				!deal.equals(contracts.get(deal.id)) || answer.reaction() == KingdomNegotiation.Reaction.DELIVERY &&
				deal.type != Type.SUPPLY) return false;
		if ((answer.reaction() == KingdomNegotiation.Reaction.READY ||
				answer.reaction() == KingdomNegotiation.Reaction.DELIVERY) && deal.terms != answer.preferred())
			return false;
		CompoundTag payload = payloads.getOrDefault(deal.id, new CompoundTag()).copy();
		payload.putString("reaction", answer.reaction().name());
		payload.putString("preferred", answer.preferred().name());
		payload.putInt("personality", answer.personality());
		if (answer.need() != null) payload.putString("taskNeed", answer.need().name());
		else payload.remove("taskNeed");
		// Any new answer restarts the delivery task, even one that was already done.
		payload.putBoolean("taskDone", false);
		payloads.put(deal.id, payload);
		state.setDirty();
		return true;
	}

	/** Marks the supply task done when the proposing village delivers the requested item to its partner. */
	void delivered(UUID home, UUID destination, Item item) {
		if (readOnly() || item == null) return;
		// Iterates over a snapshot because revise replaces entries in the map during the loop.
		for (View deal : List.copyOf(contracts.values())) {
			// Matches the pair in either order; requiring from not equal to destination leaves
			// only proposals whose proposing village is the deliverer.
			if (deal.status != Status.PROPOSED || deal.revision == Long.MAX_VALUE ||
					!((deal.left.equals(home) && deal.right.equals(destination)) ||
					(deal.right.equals(home) && deal.left.equals(destination))) || deal.from.equals(destination)) continue;
			Optional<KingdomNegotiation.Answer> answer = answer(deal);
			if (answer.filter(v -> v.reaction() == KingdomNegotiation.Reaction.DELIVERY &&
					v.need() != null && v.need().matches(item)).isEmpty()) continue;
			CompoundTag payload = payloads.get(deal.id).copy();
			payload.putBoolean("taskDone", true);
			payloads.put(deal.id, payload);
			// Bumps the revision while staying PROPOSED, so a View held from before the delivery
			// no longer matches and must be refreshed before accepting.
			revise(deal, Status.PROPOSED);
		}
	}

	public Optional<View> between(UUID a, UUID b, Type type) {
		// The pair order does not matter because id sorts the two villages first.
		return readOnly() || !validPair(a, b) || type == null ? Optional.empty() : Optional.ofNullable(contracts.get(id(a, b, type)));
	}

	/**
	 * Sorted by contract id to give a stable order, independent of HashMap iteration.
	 */
	public List<View> contracts(UUID village) {
		return readOnly() || village == null ? List.of() : contracts.values().stream()
				.filter(v -> v.left.equals(village) || v.right.equals(village))
				.sorted(Comparator.comparing(View::id)).toList();
	}

	/**
	 * Only trades created by autonomousTrade carry the autonomous flag.
	 */
	public boolean autonomous(View deal) {
		return !readOnly() && deal != null && deal.equals(contracts.get(deal.id)) &&
				payloads.getOrDefault(deal.id, new CompoundTag()).getBooleanOr("autonomous", false);
	}

	/** Signs a trade without leaders once the relation and autonomy thresholds are met. */
	boolean autonomousTrade(UUID a, UUID b, Terms terms) {
		// Requires at least 3 deliveries without unrepaired broken loyalty, an autonomy habit of
		// at least 2, no existing trade, room under the 32768-contract cap and no paused contract
		// of any type between the pair.
		if (readOnly() || !validPair(a, b) || terms == null || state.autonomy().readOnly() ||
				state.relations().readOnly() || state.relations().between(a, b).filter(v -> v.deliveries() >= 3 &&
				!(v.loyaltyBroken() && !v.loyaltyRepaired())).isEmpty() ||
				state.autonomy().between(a, b).filter(v -> v.habit() >= 2).isEmpty() || between(a, b, Type.TRADE).isPresent() ||
				contracts.size() >= 32768 || contracts(a).stream().anyMatch(v -> (v.left.equals(b) || v.right.equals(b))
				&& v.status == Status.PAUSED)) return false;
		// Normalises the pair so left is the smaller UUID, matching the ordering load insists on.
		UUID left = a.compareTo(b) < 0 ? a : b, right = left.equals(a) ? b : a;
		// Starts SIGNED at revision 0 with from set to left and no proposer or acceptor, the exact
		// shape load accepts for autonomous rows.
		View deal = new View(id(a, b, Type.TRADE), left, right, Type.TRADE, 0L, Status.SIGNED, terms, left,
				null, null, state.village(left).orElseThrow().revision(), state.village(right).orElseThrow().revision());
		CompoundTag payload = new CompoundTag();
		payload.putBoolean("autonomous", true);
		// Stores the delivery count seen at signing as evidence that validateAutonomousEvidence
		// later compares with the live relation.
		payload.putInt("autonomyDeliveries", state.relations().between(a, b).orElseThrow().deliveries());
		payloads.put(deal.id, payload);
		contracts.put(deal.id, deal);
		state.setDirty();
		return true;
	}

	/**
	 * Checks every autonomous trade against current relations; if a trade recorded 5 deliveries
	 * but the relation now shows 4, or relations are read-only, the whole store becomes opaque.
	 */
	void validateAutonomousEvidence() {
		if (readOnly()) return;
		for (View deal : contracts.values()) if (autonomous(deal)) {
			int proof = payloads.get(deal.id).getIntOr("autonomyDeliveries", 0);
			if (state.relations().readOnly() || proof < 3 || state.relations().between(deal.left, deal.right)
					.filter(v -> v.deliveries() >= proof).isEmpty()) {
				// Clearing memory while opaque makes toNbt return the retained tag, so the saved
				// contracts are kept rather than rewritten.
				opaque = true;
				contracts.clear();
				payloads.clear();
				return;
			}
		}
	}

	/** Lists up to three distinct needs asked for by delivery answers to proposals the actor manages. */
	public List<VillageNeed> requestedNeeds(UUID actor) {
		if (readOnly()) return List.of();
		// Done delivery tasks are already turned into READY by answer, so only open requests
		// count; needs are deduplicated and capped at three.
		return contracts.values().stream().filter(v -> v.status == Status.PROPOSED &&
				state.canManageVillage(actor, v.from)).sorted(Comparator.comparing(View::id)).map(this::answer)
				.flatMap(Optional::stream).filter(v -> v.reaction() == KingdomNegotiation.Reaction.DELIVERY)
				.map(KingdomNegotiation.Answer::need).distinct().limit(3).toList();
	}

	/**
	 * Without a type, pausing applies to the SUPPLY contract.
	 */
	boolean pause(UUID actor, UUID left, UUID right, UUID cause) {
		return pause(actor, left, right, cause, Type.SUPPLY);
	}

	/** Checks the pause preconditions that do not depend on the cause. */
	boolean canPause(UUID actor, UUID left, UUID right, Type type) {
		// TRADE contracts can never be paused; the actor must manage the left argument, which need
		// not be the contract's stored left village.
		return between(left, right, type).filter(v -> (type == Type.SUPPLY || type == Type.FRIENDSHIP) &&
				v.status == Status.SIGNED && v.revision != Long.MAX_VALUE && state.canManageVillage(actor, left)).isPresent();
	}

	boolean pause(UUID actor, UUID left, UUID right, UUID cause, Type type) {
		// A null cause or BuildingSessionPolicy.NONE is refused because reopen later matches the
		// cause by its string form.
		if (cause == null || cause.equals(BuildingSessionPolicy.NONE) || !canPause(actor, left, right, type)) return false;
		View deal = between(left, right, type).orElseThrow();
		CompoundTag payload = payloads.getOrDefault(deal.id, new CompoundTag()).copy();
		payload.putString("pauseCase", cause.toString());
		payloads.put(deal.id, payload);
		// Removal after put still takes effect because the map holds this same tag object.
		payload.remove("met");
		revise(deal, Status.PAUSED);
		return true;
	}

	/** Lets a paused correction reuse the existing meeting, with repair preserved at completion. */
	boolean prepareRepairMeeting(UUID actor, UUID left, UUID right) {
		// Works only on friendships whose original proposer and acceptor still hold their
		// mandates.
		View deal = between(left, right, Type.FRIENDSHIP).orElse(null);
		if (deal == null || deal.status != Status.SIGNED && deal.status != Status.PAUSED ||
				deal.revision == Long.MAX_VALUE || !state.canManageVillage(actor, left) || !mandates(deal)) return false;
		CompoundTag payload = payloads.getOrDefault(deal.id, new CompoundTag()).copy();
		// Clearing met on a SIGNED friendship forces it to PREPARED below, because load rejects a
		// signed friendship without met.
		payload.remove("met");
		payloads.put(deal.id, payload);
		if (deal.status == Status.PAUSED) payload.putBoolean("repairMeeting", true);
		// A paused friendship stays PAUSED with repairMeeting set, which lets invite and
		// finishMeeting run without leaving the paused state.
		if (deal.status == Status.PAUSED) { revise(deal, Status.PAUSED); return true; }
		revise(deal, Status.PREPARED);
		return true;
	}

	/**
	 * Without a type, reopening applies to the SUPPLY contract.
	 */
	boolean reopen(UUID actor, UUID left, UUID right, UUID cause) {
		return reopen(actor, left, right, cause, Type.SUPPLY);
	}

	/** Checks whether reopen would succeed for this cause. */
	boolean canReopen(UUID actor, UUID left, UUID right, UUID cause, Type type) {
		// The cause must equal the stored pause cause exactly, and an ongoing meeting blocks
		// reopening until it is cancelled or finished.
		View deal = between(left, right, type).orElse(null);
		return deal != null && cause != null && deal.status == Status.PAUSED && deal.revision != Long.MAX_VALUE &&
				state.canManageVillage(actor, left) &&
				cause.toString().equals(payloads.getOrDefault(deal.id, new CompoundTag()).getStringOr("pauseCase", "")) &&
				!payloads.getOrDefault(deal.id, new CompoundTag()).contains("meetingHost");
	}

	boolean reopen(UUID actor, UUID left, UUID right, UUID cause, Type type) {
		if (!canReopen(actor, left, right, cause, type)) return false;
		View old = between(left, right, type).orElseThrow();
		CompoundTag payload = payloads.get(old.id).copy();
		// Drops pause and meeting state along with any earlier answer, so the reopened proposal
		// starts from a clean negotiation.
		for (String key : List.of("pauseCase", "met", "repairMeeting")) payload.remove(key);
		for (String key : List.of("reaction", "preferred", "personality", "taskNeed", "taskDone"))
			payload.remove(key);
		// The reopening actor becomes the proposer from the left argument, and both village
		// revisions are re-read so accept compares against current snapshots.
		View reopened = new View(old.id, old.left, old.right, old.type, old.revision + 1, Status.PROPOSED, old.terms,
				left, actor, null, state.village(old.left).orElseThrow().revision(),
				state.village(old.right).orElseThrow().revision());
		contracts.put(old.id, reopened);
		payloads.put(old.id, payload);
		// Records an UNKNOWN reaction, which makes accept refuse until a later respond stores
		// READY or a completed delivery.
		respond(reopened, new KingdomNegotiation.Answer(KingdomNegotiation.Reaction.UNKNOWN, reopened.terms, null, 0));
		state.setDirty();
		return true;
	}

	/**
	 * An unparsable stored host counts as no meeting rather than failing.
	 */
	public Optional<UUID> meetingHost(View deal) {
		if (readOnly() || deal == null || !deal.equals(contracts.get(deal.id))) return Optional.empty();
		CompoundTag payload = payloads.get(deal.id);
		if (payload == null || !payload.contains("meetingHost")) return Optional.empty();
		try { return Optional.of(UUID.fromString(payload.getStringOr("meetingHost", ""))); }
		catch (IllegalArgumentException bad) { return Optional.empty(); }
	}

	/**
	 * Only the exact current View is checked; a stale revision returns false.
	 */
	public boolean met(View deal) {
		return !readOnly() && deal != null && deal.equals(contracts.get(deal.id)) &&
				payloads.getOrDefault(deal.id, new CompoundTag()).getBooleanOr("met", false);
	}

	/** Ends meetings whose host or guest council is known detached and returns the visitors that were sent home. */
	List<KingdomPersonRegistry.View> reconcileMeetings() {
		ArrayList<KingdomPersonRegistry.View> retired = new ArrayList<>();
		if (readOnly()) return List.of();
		for (View deal : List.copyOf(contracts.values())) meetingHost(deal).ifPresent(host -> {
			// The guest is whichever side of the pair is not hosting.
			UUID guest = host.equals(deal.left) ? deal.right : deal.left;
			// Skips contracts whose revision cannot be bumped and meetings where both councils are
			// still attached or of unknown state.
			if (deal.revision == Long.MAX_VALUE || !state.anchors().knownDetached(host, BuildingScanner.Role.COUNCIL) &&
					!state.anchors().knownDetached(guest, BuildingScanner.Role.COUNCIL)) return;
			state.people().visitors(host).stream().filter(v -> v.village().equals(guest))
					.forEach(retired::add);
			releaseVisitor(deal, host);
			clearMeeting(deal.id);
			// Returns the contract to the state it was waiting in: PAUSED for a repair meeting,
			// PREPARED otherwise.
			revise(deal, repairMeeting(deal) ? Status.PAUSED : Status.PREPARED);
		});
		return List.copyOf(retired);
	}

	/** Sends the guest leader to the host council and records the meeting on the contract. */
	Optional<View> invite(UUID actor, UUID id, long expectedRevision, UUID host, long timestamp) {
		View deal = readOnly() ? null : contracts.get(id);
		// Needs a PREPARED friendship or a paused one marked for repair, the exact revision, a
		// host from the pair managed by the actor, valid mandates, no open meeting, fewer than 4
		// visitors at the host and a council that may spawn at timestamp.
		if (deal == null || deal.type != Type.FRIENDSHIP || deal.status != Status.PREPARED &&
				!repairMeeting(deal) || deal.revision != expectedRevision ||
				expectedRevision == Long.MAX_VALUE || !host.equals(deal.left) && !host.equals(deal.right) ||
				!state.canManageVillage(actor, host) || !mandates(deal) || meetingHost(deal).isPresent() ||
				state.people().visitors(host).size() >= 4 || !councilReady(host, timestamp)) return Optional.empty();
		UUID guest = host.equals(deal.left) ? deal.right : deal.left;
		// Creates or fetches the leaders on both sides; the host leader must be at home and the
		// guest village needs an official council before its leader departs.
		Optional<KingdomPersonRegistry.View> local = state.people().ensure(host,
				KingdomPersonRegistry.Role.LEADER, 0);
		Optional<KingdomPersonRegistry.View> visitor = state.people().ensure(guest,
				KingdomPersonRegistry.Role.LEADER, 0);
		if (local.isEmpty() || visitor.isEmpty() || local.get().presence() ==
				KingdomPersonRegistry.Presence.VISITING || state.anchors().official(guest,
				BuildingScanner.Role.COUNCIL).isEmpty() || !state.people().depart(visitor.get().id(),
				visitor.get().revision(), host)) return Optional.empty();
		CompoundTag payload = payloads.getOrDefault(id, new CompoundTag()).copy();
		payload.putString("meetingHost", host.toString());
		payload.putString("meetingActor", actor.toString());
		payloads.put(id, payload);
		// The recorded host and actor plus the revision bump mark the meeting as open while the
		// status stays unchanged.
		return Optional.of(revise(deal, repairMeeting(deal) ? Status.PAUSED : Status.PREPARED));
	}

	/**
	 * Only the host that opened the meeting, managed by the actor, can cancel it; the guest is
	 * sent home and the contract revised.
	 */
	boolean cancelMeeting(UUID actor, UUID id, long expectedRevision, UUID host) {
		View deal = readOnly() ? null : contracts.get(id);
		if (deal == null || deal.revision != expectedRevision || expectedRevision == Long.MAX_VALUE ||
				!state.canManageVillage(actor, host) || meetingHost(deal).filter(host::equals).isEmpty()) return false;
		releaseVisitor(deal, host);
		clearMeeting(id);
		revise(deal, repairMeeting(deal) ? Status.PAUSED : Status.PREPARED);
		return true;
	}

	/** Verifies the same separately living bodies before a friendship treaty may become official. */
	boolean finishMeeting(UUID actor, UUID id, long expectedRevision, UUID host, UUID localBody,
			UUID visitorBody, long timestamp) {
		View deal = readOnly() ? null : contracts.get(id);
		if (deal == null || deal.status != Status.PREPARED && !repairMeeting(deal) ||
				deal.revision != expectedRevision || expectedRevision == Long.MAX_VALUE ||
				meetingHost(deal).filter(host::equals).isEmpty() || !state.canManageVillage(actor, host) ||
				!mandates(deal) || !councilReady(host, timestamp)) return false; // A busy council keeps the meeting reserved.
		// The host's council must again be ready at timestamp, so a meeting can only close while
		// the council could spawn.
		UUID guest = host.equals(deal.left) ? deal.right : deal.left;
		KingdomPersonRegistry.View local = state.people().ensure(host,
				KingdomPersonRegistry.Role.LEADER, 0).orElseThrow();
		KingdomPersonRegistry.View visitor = state.people().ensure(guest,
				KingdomPersonRegistry.Role.LEADER, 0).orElseThrow();
		// The host leader must be present and the guest leader visiting this host, each with the
		// given body, and both bodies must still be available to the registry.
		if (local.presence() != KingdomPersonRegistry.Presence.PRESENT || visitor.presence() !=
				KingdomPersonRegistry.Presence.VISITING || !host.equals(visitor.visit()) ||
				!Objects.equals(local.body(), localBody) || !Objects.equals(visitor.body(), visitorBody) ||
				!state.people().available(local.id(), local.generation(), localBody) || !state.people()
				.available(visitor.id(), visitor.generation(), visitorBody)) return false;
		CompoundTag payload = payloads.get(id).copy();
		payload.putBoolean("met", true);
		payloads.put(id, payload);
		releaseVisitor(deal,host);
		clearMeeting(id);
		// A completed repair meeting keeps the contract PAUSED with met set, while a normal one
		// signs the friendship.
		revise(deal, repairMeeting(deal) ? Status.PAUSED : Status.SIGNED);
		return true;
	}

	/**
	 * True only for paused friendships that prepareRepairMeeting flagged.
	 */
	boolean repairMeeting(View deal) {
		return deal != null && deal.status == Status.PAUSED && deal.type == Type.FRIENDSHIP &&
				payloads.getOrDefault(deal.id, new CompoundTag()).getBooleanOr("repairMeeting", false);
	}

	/**
	 * Requires an official council anchor in the village that may spawn at the given time.
	 */
	private boolean councilReady(UUID village, long timestamp) {
		return state.anchors().official(village, BuildingScanner.Role.COUNCIL)
				.filter(v -> state.anchors().maySpawn(v.id(), timestamp)).isPresent();
	}

	/**
	 * Confirms the proposer still manages the proposing village and the acceptor still manages the
	 * other side.
	 */
	private boolean mandates(View deal) {
		return state.canManageVillage(deal.proposer, deal.from) &&
				state.canManageVillage(deal.acceptor, deal.from.equals(deal.left) ? deal.right : deal.left);
	}

	/**
	 * Ends the visit of the first guest-village visitor found at the host.
	 */
	private void releaseVisitor(View deal, UUID host) {
		UUID guest = host.equals(deal.left) ? deal.right : deal.left;
		state.people().visitors(host).stream().filter(v -> v.village().equals(guest)).findFirst()
				.ifPresent(v -> state.people().endVisit(v.id(), v.revision(), false));
	}

	/**
	 * Callers only reach this after meetingHost was found, so a payload always exists here.
	 */
	private void clearMeeting(UUID id) {
		CompoundTag payload = payloads.get(id);
		payload.remove("meetingHost");
		payload.remove("meetingActor");
	}

	/**
	 * Copies every field except revision and status, so village snapshots and parties stay as they
	 * were.
	 */
	private View revise(View old, Status status) {
		View next = new View(old.id, old.left, old.right, old.type, old.revision + 1, status, old.terms,
				old.from, old.proposer, old.acceptor, old.leftRevision, old.rightRevision);
		contracts.put(old.id, next);
		state.setDirty();
		return next;
	}

	/** Creates or revises the proposal for a pair, guarded by the expected revision. */
	Optional<View> offer(UUID actor, UUID from, UUID to, long fromRevision, long toRevision, Type type,
			long expectedRevision, Terms terms) {
		// Friendship offers are refused if the actor distrusts either village, and both village
		// revisions must equal the caller's snapshots.
		if (readOnly() || !validPair(from, to) || type == null || terms == null || !state.canManageVillage(actor, from) ||
				state.relations().readOnly() || type == Type.FRIENDSHIP && (state.relations().distrusts(actor, to) ||
				state.relations().distrusts(actor, from)) || state.village(from).filter(v -> v.revision() == fromRevision).isEmpty() ||
				state.village(to).filter(v -> v.revision() == toRevision).isEmpty()) return Optional.empty();
		UUID id = id(from, to, type);
		View old = contracts.get(id);
		// A new contract needs expectedRevision -1 and room under the cap; an existing one must
		// still be PROPOSED at the expected revision. First offer with -1 gives revision 0, a
		// counter-offer with 0 gives revision 1.
		if (old == null && expectedRevision != -1L || old == null && contracts.size() >= 32768 ||
				old != null && (old.revision != expectedRevision || old.revision == Long.MAX_VALUE ||
				old.status != Status.PROPOSED)) return Optional.empty();
		UUID left = from.compareTo(to) < 0 ? from : to, right = left.equals(from) ? to : from;
		// The village snapshots are stored by sorted side, so a from village that sorts second has
		// its revision placed in rightRevision.
		View next = new View(id, left, right, type, old == null ? 0 : old.revision + 1, Status.PROPOSED,
				terms, from, actor, null, left.equals(from) ? fromRevision : toRevision,
				right.equals(from) ? fromRevision : toRevision);
		contracts.put(id, next);
		CompoundTag payload = payloads.getOrDefault(id, new CompoundTag()).copy();
		// Clears any previous answer, since the partner reacted to the old terms; pause, meeting
		// and other keys are kept.
		for (String key : List.of("reaction", "preferred", "personality", "taskNeed", "taskDone"))
			payload.remove(key);
		payloads.put(id, payload);
		state.setDirty();
		return Optional.of(next);
	}

	/** Accepts only the exact proposal revision while both village snapshots are still current. */
	Optional<View> accept(UUID actor, UUID id, long expectedRevision) {
		View offer = readOnly() ? null : contracts.get(id);
		// Checks distrust by both proposer and acceptor for friendships, that the acceptor manages
		// the non-proposing side and that neither village changed since the offer.
		if (offer == null || offer.status != Status.PROPOSED || offer.revision != expectedRevision ||
				expectedRevision == Long.MAX_VALUE || state.relations().readOnly() ||
				offer.type == Type.FRIENDSHIP && (state.relations().distrusts(offer.proposer, offer.left) ||
				state.relations().distrusts(offer.proposer, offer.right) || state.relations().distrusts(actor, offer.left) ||
				state.relations().distrusts(actor, offer.right)) ||
				!state.canManageVillage(offer.proposer, offer.from) || !state.canManageVillage(actor,
				offer.from.equals(offer.left) ? offer.right : offer.left) || state.village(offer.left)
				.filter(v -> v.revision() == offer.leftRevision).isEmpty() || state.village(offer.right)
				.filter(v -> v.revision() == offer.rightRevision).isEmpty()) return Optional.empty();
		// No recorded answer still allows acceptance; any answer other than READY, including an
		// open delivery task, blocks it.
		if (answer(offer).filter(v -> v.reaction() != KingdomNegotiation.Reaction.READY).isPresent()) return Optional.empty();
		// Friendships wait in PREPARED for a leader meeting; trade and supply sign immediately.
		View signed = new View(offer.id, offer.left, offer.right, offer.type, offer.revision + 1,
				offer.type == Type.FRIENDSHIP ? Status.PREPARED : Status.SIGNED, offer.terms, offer.from, offer.proposer,
				actor, offer.leftRevision, offer.rightRevision);
		contracts.put(id, signed);
		state.setDirty();
		return Optional.of(signed);
	}

	/**
	 * Rejects nulls, a village paired with itself and BuildingSessionPolicy.NONE on either side.
	 */
	private static boolean validPair(UUID a, UUID b) {
		return a != null && b != null && !a.equals(b) && !a.equals(BuildingSessionPolicy.NONE) &&
				!b.equals(BuildingSessionPolicy.NONE);
	}

	/**
	 * Sorting first makes id(a, b, t) equal id(b, a, t); the name-based UUID is deterministic
	 * across sessions, so ids can be recomputed and compared on load.
	 */
	private static UUID id(UUID a, UUID b, Type type) {
		UUID left = a.compareTo(b) < 0 ? a : b, right = left.equals(a) ? b : a;
		return UUID.nameUUIDFromBytes(("living-kingdoms:pair:" + left + ":" + right + ":"
				+ type.name()).getBytes(StandardCharsets.UTF_8));
	}

	void load(Tag payload) {
		if (payload == null) return;
		// Kept before validation so a rejected tag can still be written back exactly.
		retained = payload.copy();
		// Anything other than a compound with integer schema 1 and at most 32768 rows turns the
		// store opaque without reading rows.
		if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag) ||
				root.getIntOr("schema", 0) != 1 || !(root.get("contracts") instanceof ListTag rows) ||
				rows.size() > 32768) { opaque = true; return; }
		try {
			for (Tag value : rows) {
				// Every failed check throws, and the catch below discards all rows read so far.
				if (!(value instanceof CompoundTag tag) || !(tag.get("revision") instanceof LongTag) ||
						!(tag.get("leftRevision") instanceof LongTag) || !(tag.get("rightRevision") instanceof LongTag))
					throw new IllegalArgumentException();
				UUID id = UUID.fromString(tag.getStringOr("id", "")),
						left = UUID.fromString(tag.getStringOr("left", "")),
						right = UUID.fromString(tag.getStringOr("right", "")),
						from = UUID.fromString(tag.getStringOr("from", ""));
				boolean autonomous = tag.getBooleanOr("autonomous", false);
				// When present, autonomous must be a byte tag set to true; a stored false is
				// rejected.
				if (tag.contains("autonomous") && (!(tag.get("autonomous") instanceof ByteTag) || !autonomous)) throw new IllegalArgumentException();
				UUID proposer = autonomous ? null : UUID.fromString(tag.getStringOr("proposer", ""));
				Type type = Type.valueOf(tag.getStringOr("type", ""));
				Status status = Status.valueOf(tag.getStringOr("status", ""));
				UUID acceptor = status == Status.PROPOSED || autonomous ? null :
						UUID.fromString(tag.getStringOr("acceptor", ""));
				// Autonomous rows must be signed trades from left with no proposer, acceptor,
				// answer or meeting and at least 3 recorded deliveries.
				if (autonomous && (type != Type.TRADE || status != Status.SIGNED ||
						tag.contains("proposer") || tag.contains("acceptor") ||
						!(tag.get("autonomyDeliveries") instanceof IntTag) ||
						tag.getIntOr("autonomyDeliveries", 0) < 3 ||
						tag.contains("reaction") || tag.contains("meetingHost") ||
						tag.contains("met") || !from.equals(left))) throw new IllegalArgumentException();
				if (!autonomous && tag.contains("autonomyDeliveries")) throw new IllegalArgumentException();
				View record = new View(id, left, right, type, tag.getLongOr("revision", -1),
						status, Terms.valueOf(tag.getStringOr("terms", "")), from,
						proposer, acceptor, tag.getLongOr("leftRevision", -1), tag.getLongOr("rightRevision", -1));
				// A pause cause exists exactly on PAUSED rows, PAUSED is never valid for TRADE,
				// and the cause may not be BuildingSessionPolicy.NONE.
				if (status == Status.PAUSED && (type == Type.TRADE || !tag.contains("pauseCase")) ||
						tag.contains("pauseCase") && status != Status.PAUSED) throw new IllegalArgumentException();
				if (tag.contains("pauseCase") && UUID.fromString(tag.getStringOr("pauseCase", ""))
						.equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException();
				if (tag.contains("reaction")) {
					KingdomNegotiation.Reaction reaction = KingdomNegotiation.Reaction.valueOf(
							tag.getStringOr("reaction", ""));
					Terms preferred = Terms.valueOf(tag.getStringOr("preferred", ""));
					// personality must be an integer from 0 to 3 and taskDone a byte whenever a
					// reaction is stored.
					if (!(tag.get("personality") instanceof IntTag) || tag.getIntOr("personality", -1) < 0 ||
							tag.getIntOr("personality", -1) > 3 || !(tag.get("taskDone") instanceof ByteTag))
						throw new IllegalArgumentException();
					if (tag.contains("taskNeed")) VillageNeed.valueOf(tag.getStringOr("taskNeed", ""));
					if (reaction == KingdomNegotiation.Reaction.DELIVERY && (type != Type.SUPPLY ||
							!tag.contains("taskNeed"))) throw new IllegalArgumentException();
					// Terms must match for READY or DELIVERY, taskDone belongs only to DELIVERY,
					// and a contract past PROPOSED may only carry READY or a completed delivery.
					if ((reaction == KingdomNegotiation.Reaction.READY || reaction ==
							KingdomNegotiation.Reaction.DELIVERY) && record.terms != preferred ||
							tag.getBooleanOr("taskDone", false) &&
							reaction != KingdomNegotiation.Reaction.DELIVERY || status !=
							Status.PROPOSED && reaction != KingdomNegotiation.Reaction.READY &&
							(reaction != KingdomNegotiation.Reaction.DELIVERY ||
							!tag.getBooleanOr("taskDone", false))) throw new IllegalArgumentException();
				} else if (tag.contains("taskNeed") || tag.contains("preferred") || tag.contains("taskDone") ||
						tag.contains("personality")) throw new IllegalArgumentException();
				// met is allowed only on signed friendships or paused ones in repair, and
				// meetingHost and meetingActor must appear together.
				if (tag.contains("met") && !(tag.get("met") instanceof ByteTag) ||
						tag.getBooleanOr("met", false) && (type != Type.FRIENDSHIP ||
						status != Status.SIGNED && (status != Status.PAUSED || !tag.getBooleanOr("repairMeeting", false))) ||
						tag.contains("meetingHost") != tag.contains("meetingActor"))
					throw new IllegalArgumentException();
				if (tag.contains("repairMeeting") && (!(tag.get("repairMeeting") instanceof ByteTag) ||
						!tag.getBooleanOr("repairMeeting", false) || type != Type.FRIENDSHIP ||
						status != Status.PAUSED)) throw new IllegalArgumentException();
				// A meeting host must be one side of the pair and is only valid while PREPARED or
				// in a paused repair.
				if (tag.contains("meetingHost")) {
					UUID host = UUID.fromString(tag.getStringOr("meetingHost", ""));
					UUID actor = UUID.fromString(tag.getStringOr("meetingActor", ""));
					if (type != Type.FRIENDSHIP || status != Status.PREPARED &&
							(status != Status.PAUSED || !tag.getBooleanOr("repairMeeting", false)) ||
							!host.equals(left) && !host.equals(right) || actor
							.equals(BuildingSessionPolicy.NONE)) throw new IllegalArgumentException();
				}
				// Also checks sorted order, the derived id, non-negative revisions, that both
				// villages exist and that no id repeats.
				if (!validPair(left, right) || left.compareTo(right) >= 0 || !id.equals(id(left, right, type)) ||
						record.revision < 0 || record.leftRevision < 0 || record.rightRevision < 0 ||
						!from.equals(left) && !from.equals(right) || proposer != null && proposer.equals(BuildingSessionPolicy.NONE) ||
						acceptor != null && acceptor.equals(BuildingSessionPolicy.NONE) || status == Status.SIGNED &&
						type == Type.FRIENDSHIP && !tag.getBooleanOr("met", false) || status == Status.PREPARED &&
						type != Type.FRIENDSHIP || state.village(left).isEmpty() || state.village(right).isEmpty() ||
						contracts.putIfAbsent(id, record) != null) throw new IllegalArgumentException();
				// The whole row is kept as payload; toNbt overwrites its view keys on save.
				payloads.put(id, tag.copy());
			}
		} catch (RuntimeException malformed) {
			// One bad row discards every contract, so partial data is never used.
			contracts.clear();
			payloads.clear();
			opaque = true;
		}
	}

	Tag toNbt() {
		// Opaque stores write back exactly what was loaded.
		if (opaque) return retained.copy();
		// Starts from the loaded root so unknown top-level keys survive saving.
		CompoundTag root = retained instanceof CompoundTag old ? old.copy() : new CompoundTag();
		root.putInt("schema", 1);
		ListTag rows = new ListTag();
		contracts.values().stream().sorted(Comparator.comparing(View::id)).forEach(v -> {
			// Payload keys form the base of each row so negotiation, pause and meeting data
			// persist; the view fields then overwrite any stale copies.
			CompoundTag retainedKeys = payloads.getOrDefault(v.id, new CompoundTag()).copy();
			retainedKeys.putString("id", v.id.toString());
			retainedKeys.putString("left", v.left.toString());
			retainedKeys.putString("right", v.right.toString());
			retainedKeys.putString("type", v.type.name());
			retainedKeys.putLong("revision", v.revision);
			retainedKeys.putString("status", v.status.name());
			retainedKeys.putString("terms", v.terms.name());
			retainedKeys.putString("from", v.from.toString());
			// Absent parties are removed so a stale value from the payload cannot be saved back.
			if (v.proposer != null) retainedKeys.putString("proposer", v.proposer.toString());
			else retainedKeys.remove("proposer");
			if (v.acceptor != null) retainedKeys.putString("acceptor", v.acceptor.toString());
			else retainedKeys.remove("acceptor");
			retainedKeys.putLong("leftRevision", v.leftRevision);
			retainedKeys.putLong("rightRevision", v.rightRevision);
			rows.add(retainedKeys);
		});
		root.put("contracts", rows);
		return root;
	}
}
