/*
 * Implements the delivery coordinator's port for one actor as a two-sided journal: one transaction
 * is stored in quest state and a matching copy is stored as the player's proof. Each check
 * reparses both sides from NBT on every call, so it sees the latest writes. prepare writes the
 * proposed transaction into the quest journal by compare-and-set, then copies it to the player
 * proof. The inventory and effect checks compare live state against the before and after snapshots
 * carried in the transaction. applyEffects builds the new progress on a copy and commits it
 * together with the EFFECTS_COMMITTED stage.
 */
package de.raldaro.shrine;

import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;

final class VillageIntroJournalPort implements VillageIntroDeliveryCoordinator.Port {
	/**
	 * Pilgrim int key whose value must equal the transaction's prosperityBefore before the effects
	 * and prosperityAfter once they are applied.
	 */
	private static final String EARNED = "prosperity.stat.earned";

	/**
	 * Reads and writes the player-side copy of the journal; validateNew treats a null result from
	 * get as "no proof stored".
	 */
	interface PlayerProof {
		Tag get();
		void set(CompoundTag value);
	}

	private final QuestState state;
	private final UUID actor;
	private final int index;
	private final Container inventory;
	private final HolderLookup.Provider registries;
	private final PlayerProof playerProof;
	private final BooleanSupplier checkpoint;
	private final VillageIntroTransaction proposed;

	VillageIntroJournalPort(
			QuestState state, UUID actor, int index, Container inventory,
			HolderLookup.Provider registries, PlayerProof playerProof,
			BooleanSupplier checkpoint, VillageIntroTransaction proposed) {
		this.state = state;
		this.actor = actor;
		this.index = index;
		this.inventory = inventory;
		this.registries = registries;
		this.playerProof = playerProof;
		this.checkpoint = checkpoint;
		this.proposed = proposed;
	}

	/**
	 * Reread on each call rather than cached, so checks after a commit see the committed data.
	 */
	private PlayerQuestData data() { return this.state.getPlayerData(this.actor); }

	/**
	 * Null when the quest journal holds no entry for the actor or the entry does not parse.
	 */
	private VillageIntroTransaction questTx() {
		return VillageIntroTransaction.fromNbt(this.state.introTransaction(this.actor), this.registries)
				.orElse(null);
	}

	private VillageIntroTransaction playerTx() {
		return VillageIntroTransaction.fromNbt(this.playerProof.get(), this.registries).orElse(null);
	}

	/**
	 * True only if the transaction belongs to this actor, the index is within the historical
	 * village count, the progress generation matches, the village equals both the canonical id at
	 * the index and the intro progress village, and the episode still matches. A cancel or rebind
	 * rotates the stored episode, so an older transaction then fails this check.
	 */
	private boolean identity(VillageIntroTransaction tx) {
		if (tx == null || !this.actor.equals(tx.actor()) || this.index < 0
				|| this.index >= VillageBondService.historicalVillageCount(this.data())) return false;
		PlayerQuestData data = this.data();
		return data.validProgressGeneration()
				&& tx.generation() == data.progressGeneration()
				&& tx.village().toString().equals(data.getTradeRouteString(
						VillageBondService.villageKey(this.index, "canonical_id")))
				&& tx.village().toString().equals(data.getTradeRouteString(
						VillageIntroRequestProgress.PREFIX + "village"))
				&& tx.episode().toString().equals(data.getTradeRouteString(
						VillageIntroRequestProgress.PREFIX + "episode"));
	}

	@Override
	public boolean valid() {
		VillageIntroTransaction q = this.questTx();
		VillageIntroTransaction p = this.playerTx();
		// Both sides must describe the same transaction. Either the identity still holds, or both
		// sides sit on the same terminal stage (COMMITTED or CANCELLED), so a finished journal
		// stays valid even after its identity stops matching.
		return q != null && q.actor().equals(this.actor) && q.sameTransaction(p)
				&& (this.identity(q) || q.stage() == p.stage() && (q.stage()
						== VillageIntroDeliveryCoordinator.Stage.COMMITTED
						|| q.stage() == VillageIntroDeliveryCoordinator.Stage.CANCELLED));
	}

	@Override
	public boolean canBeginNext() {
		VillageIntroTransaction q = this.questTx();
		VillageIntroTransaction p = this.playerTx();
		// A new transaction may start only after both sides exist, agree on the transaction, share
		// a terminal stage, and the checkpoint supplier also agrees.
		return q != null && p != null && q.actor().equals(this.actor) && q.sameTransaction(p)
				&& q.stage() == p.stage() && (q.stage()
						== VillageIntroDeliveryCoordinator.Stage.COMMITTED
						|| q.stage() == VillageIntroDeliveryCoordinator.Stage.CANCELLED)
				&& this.checkpoint.getAsBoolean();
	}

	@Override
	public boolean validateNew() {
		// The previous journal must be absent on both sides or finished. The proposal must pass
		// identity, reuse no receipt from the previous journal, start at BEFORE, and match the
		// live before snapshot.
		return (this.state.introTransaction(this.actor) == null && this.playerProof.get() == null
				|| this.canBeginNext()) && this.identity(this.proposed)
				&& (this.questTx() == null || !this.questTx().receipt().equals(this.proposed.receipt()))
				&& this.proposed.stage() == VillageIntroDeliveryCoordinator.Stage.BEFORE
				&& this.before(this.proposed);
	}

	@Override
	public VillageIntroDeliveryCoordinator.Proof questProof() {
		VillageIntroTransaction tx = this.questTx();
		return tx == null ? null : new VillageIntroDeliveryCoordinator.Proof(tx.receipt(), tx.stage());
	}

	@Override
	public VillageIntroDeliveryCoordinator.Proof playerProof() {
		VillageIntroTransaction tx = this.playerTx();
		return tx == null ? null : new VillageIntroDeliveryCoordinator.Proof(tx.receipt(), tx.stage());
	}

	@Override
	public void prepare(UUID expected) {
		// The compare-and-set uses the raw tag read just now, so a change between reading and
		// writing throws instead of overwriting. The player proof is written only after the quest
		// side has succeeded.
		if (!this.validateNew() || !this.proposed.receipt().equals(expected)
				|| !this.state.compareIntroTransaction(this.actor,
						this.state.introTransaction(this.actor), this.proposed.toNbt())) {
			throw new IllegalStateException("Intro claim changed");
		}
		this.playerProof.set(this.proposed.toNbt());
	}

	@Override public boolean inventoryBefore() {
		// The item plan is rebuilt from the stored transaction on each call; with no journal both
		// inventory checks return false.
		return this.questTx() != null && this.questTx().plan(this.registries).matchesBefore(this.inventory);
	}

	@Override public boolean inventoryAfter() {
		return this.questTx() != null && this.questTx().plan(this.registries).matchesAfter(this.inventory);
	}

	@Override public boolean applyInventory() {
		// valid() returns true only when questTx() is non-null, so the plan lookup after it has a
		// transaction.
		return this.valid() && this.questTx().plan(this.registries).apply(this.inventory);
	}

	/**
	 * One bit per request type with a recorded reset receipt; receipts for repair_timber and
	 * harvest_help give 1 | 4 = 5.
	 */
	private int paidMask(PlayerQuestData data) {
		int mask = 0;
		for (VillageIntroRequestType type : VillageIntroRequestType.values()) {
			if (PersonalResetReceipts.has(data, VillageIntroRequestProgress.PREFIX + type.id()))
				mask |= type.bit();
		}
		return mask;
	}

	/**
	 * Opening the progress can create the intro keys on live data when none exist yet. Every
	 * before figure must then match: the active request, not finished, bond level KNOWN, a full
	 * harvest for HARVEST_HELP, completions, the completed mask, the paid mask, balance and
	 * prosperity.
	 */
	private boolean before(VillageIntroTransaction tx) {
		PlayerQuestData data = this.data();
		VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
				data, tx.village(), tx.completionsBefore(), false);
		return progress.writable() && progress.active() == tx.type()
				&& !data.hasTradeRouteFlag(VillageIntroRequestProgress.PREFIX + "finished")
				&& VillageBondProgression.snapshot(data, this.index).level() == VillageBondLevel.KNOWN
				&& (tx.type() != VillageIntroRequestType.HARVEST_HELP
						|| progress.harvestCount() == VillageIntroRequestType.HARVEST_HELP.target())
				&& data.getTradeRouteInt(VillageBondService.villageKey(this.index, "completions"))
						== tx.completionsBefore()
				&& data.getTradeRouteInt(VillageIntroRequestProgress.PREFIX + "completed")
						== tx.completedBefore()
				&& this.paidMask(data) == tx.paidBefore()
				&& data.getCurrencyBalance() == tx.balanceBefore()
				&& data.getPilgrimInt(EARNED) == tx.prosperityBefore();
	}

	@Override public boolean effectsBefore() { return this.questTx() != null && this.before(this.questTx()); }

	/**
	 * Checks the committed state: the identity still holds, the after counts and masks match, the
	 * active request and harvest count are cleared, and the stored level equals the current
	 * snapshot level id plus one.
	 */
	@Override public boolean effectsAfter() {
		VillageIntroTransaction tx = this.questTx();
		if (tx == null) return false;
		PlayerQuestData data = this.data();
		VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
				data, tx.village(), tx.completionsAfter(), false);
		return this.identity(tx) && progress.writable()
				&& data.getTradeRouteInt(VillageBondService.villageKey(this.index, "completions"))
						== tx.completionsAfter()
				&& data.getTradeRouteInt(VillageIntroRequestProgress.PREFIX + "completed")
						== tx.completedAfter()
				&& data.getTradeRouteString(VillageIntroRequestProgress.PREFIX + "active").isEmpty()
				&& data.getTradeRouteInt(VillageIntroRequestProgress.PREFIX + "harvest_count") == 0
				&& this.paidMask(data) == tx.paidAfter()
				&& data.getCurrencyBalance() == tx.balanceAfter()
				&& data.getPilgrimInt(EARNED) == tx.prosperityAfter()
				&& data.getTradeRouteInt(VillageBondService.villageKey(this.index, "level"))
						== VillageBondProgression.snapshot(data, this.index).level().id() + 1;
	}

	@Override
	public boolean applyEffects() {
		// The inventory must already be in its after state, so the items are taken before any
		// progress changes.
		if (!this.valid() || !this.effectsBefore() || !this.inventoryAfter()) return false;
		VillageIntroTransaction tx = this.questTx();
		// The original data and the raw journal are captured before building the copy, so
		// commitIntroEffects can compare against them.
		PlayerQuestData original = this.data();
		Tag journal = this.state.introTransaction(this.actor);
		// All changes go to this copy; the live data stays untouched until the commit.
		PlayerQuestData next = this.state.copyPersonalProgress(this.actor);
		VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
				next, tx.village(), tx.completionsBefore(), false);
		// complete records the payment receipt when one is due, sets the type's completed bit, and
		// clears the active request and harvest slots.
		if (!progress.complete(tx.type())) return false;
		next.setTradeRouteInt(VillageBondService.villageKey(this.index, "completions"),
				tx.completionsAfter());
		// The snapshot is taken on the copy after its completions are updated, so the stored level
		// reflects the new count.
		next.setTradeRouteInt(VillageBondService.villageKey(this.index, "level"),
				VillageBondProgression.snapshot(next, this.index).level().id() + 1);
		next.setCurrencyBalance(tx.balanceAfter());
		next.setPilgrimInt(EARNED, tx.prosperityAfter());
		// Rechecks the live data after the copy is built, so no commit happens if the data no
		// longer matches the before snapshot.
		if (!this.effectsBefore()) return false;
		// The progress and the journal's EFFECTS_COMMITTED stage go through one call; effectsAfter
		// then confirms the committed data.
		return this.state.commitIntroEffects(this.actor, original, journal, next,
				tx.withStage(VillageIntroDeliveryCoordinator.Stage.EFFECTS_COMMITTED).toNbt())
				&& this.effectsAfter();
	}

	@Override
	public void questStage(VillageIntroDeliveryCoordinator.Stage stage) {
		// Compare-and-set against the raw tag read here; throws if the journal is missing or
		// changed in the meantime.
		Tag raw = this.state.introTransaction(this.actor);
		VillageIntroTransaction tx = this.questTx();
		if (tx == null || !this.state.compareIntroTransaction(this.actor,
				raw, tx.withStage(stage).toNbt())) throw new IllegalStateException("Intro journal changed");
	}

	@Override
	public void playerStage(VillageIntroDeliveryCoordinator.Stage stage) {
		// The player proof may only advance while it describes the same transaction as the quest
		// journal.
		VillageIntroTransaction tx = this.playerTx();
		if (tx == null || !this.questTx().sameTransaction(tx))
			throw new IllegalStateException("Intro player proof changed");
		this.playerProof.set(tx.withStage(stage).toNbt());
	}

	/**
	 * Combines the journal validity with the external checkpoint supplier.
	 */
	@Override public boolean checkpoint() { return this.valid() && this.checkpoint.getAsBoolean(); }
}
