/*
 * Links one player's reset to PersonalResetCoordinator.Port using two copies of a
 * PersonalResetTransaction: the journal in QuestState (q) and a proof tag held through PlayerProof
 * (p). Both are decoded fresh from NBT on every call, so each check sees current storage. A
 * missing or undecodable tag reads as null. Journal writes go through compare-and-set calls on
 * QuestState, and the proof is written only after the matching journal write succeeds. Each step
 * checks its own preconditions: valid(), the inventory snapshots through PersonalResetItems.Plan,
 * and the personal image.
 */
package de.raldaro.data;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

final class PersonalResetJournalPort implements PersonalResetCoordinator.Port {
    /**
     * Hooks for state shared beyond this player. detachShared calls detach only after the journal
     * and the personal image have both passed their checks.
     */
    interface Shared {
        boolean ready();
        boolean detach();
        boolean detached();
    }

    /**
     * Second copy of the transaction, stored with the player and compared against the journal by
     * valid().
     */
    interface PlayerProof {
        @Nullable Tag get();
        void set(CompoundTag tag);
    }

    private final QuestState state;
    private final ServerPlayer player;
    private final UUID actor;
    private final PlayerProof proof;
    private final Shared shared;
    /**
     * External condition that canBeginNext and checkpoint() both require to be true.
     */
    private final BooleanSupplier checkpoint;
    private final PersonalResetTransaction proposed;

    PersonalResetJournalPort(QuestState state, ServerPlayer player,
                             PlayerProof proof, Shared shared,
                             BooleanSupplier checkpoint,
                             PersonalResetTransaction proposed) {
        this.state = state;
        this.player = player;
        this.actor = player.getUUID();
        this.proof = proof;
        this.shared = shared;
        this.checkpoint = checkpoint;
        this.proposed = proposed;
    }

    /**
     * Absent and corrupt tags both become null, so callers treat them the same way.
     */
    private @Nullable PersonalResetTransaction decode(@Nullable Tag raw) {
        return PersonalResetTransaction.fromNbt(raw, player.registryAccess()).orElse(null);
    }

    private @Nullable PersonalResetTransaction q() {
        return decode(state.personalResetTransaction(actor));
    }

    private @Nullable PersonalResetTransaction p() {
        return decode(proof.get());
    }

    @Override
    public boolean valid() {
        PersonalResetTransaction q = q();
        return q != null && actor.equals(q.actor()) && q.sameTransaction(p());
    }

    /**
     * The previous transaction must be finished: both copies acknowledged, at the same stage,
     * which is COMMITTED or CANCELLED. valid() runs first, so q and p are non-null before they are
     * dereferenced.
     */
    @Override
    public boolean canBeginNext() {
        PersonalResetTransaction q = q();
        PersonalResetTransaction p = p();
        return valid() && q.acknowledged() && p.acknowledged()
                && q.stage() == p.stage()
                && (q.stage() == PersonalResetCoordinator.Stage.COMMITTED
                || q.stage() == PersonalResetCoordinator.Stage.CANCELLED)
                && checkpoint.getAsBoolean();
    }

    /**
     * Java precedence groups the start as (no journal and no proof) or canBeginNext. The proposed
     * receipt must differ from the current journal's, so the same intent cannot run twice. The
     * player must also have an empty cursor and crafting grid, an inventory equal to the
     * proposal's baseline, and a personal image equal to its before image.
     */
    @Override
    public boolean validateNew() {
        return (state.personalResetTransaction(actor) == null
                && proof.get() == null
                || canBeginNext())
                && proposed != null
                && proposed.actor().equals(actor)
                && proposed.stage() == PersonalResetCoordinator.Stage.BEFORE
                && (q() == null || !q().receipt().equals(proposed.receipt()))
                && PersonalResetItems.nativeStorageOnly(player)
                && proposed.items(player.registryAccess()).matchesBefore(player)
                && state.personalResetImage(actor).equals(proposed.before())
                && shared.ready();
    }

    @Override
    public PersonalResetCoordinator.@Nullable Proof questProof() {
        PersonalResetTransaction q = q();
        return q == null ? null : new PersonalResetCoordinator.Proof(q.receipt(), q.stage());
    }

    @Override
    public PersonalResetCoordinator.@Nullable Proof playerProof() {
        PersonalResetTransaction p = p();
        return p == null ? null : new PersonalResetCoordinator.Proof(p.receipt(), p.stage());
    }

    /**
     * The journal swap compares against the raw tag read just before, so a concurrent change makes
     * it fail and throw. The proof is written only after the journal accepts the proposal.
     */
    @Override
    public void prepare(UUID receipt) {
        if (!validateNew() || !proposed.receipt().equals(receipt)
                || !state.comparePersonalResetTransaction(actor,
                state.personalResetTransaction(actor), proposed.toNbt())) {
            throw new IllegalStateException("Reset intent changed");
        }
        proof.set(proposed.toNbt());
    }

    @Override
    public boolean inventoryBefore() {
        PersonalResetTransaction q = q();
        return q != null && q.items(player.registryAccess()).matchesBefore(player);
    }

    @Override
    public boolean inventoryAfter() {
        PersonalResetTransaction q = q();
        return q != null && q.items(player.registryAccess()).matchesAfter(player);
    }

    @Override
    public boolean personalBefore() {
        PersonalResetTransaction q = q();
        return q != null && state.personalResetImage(actor).equals(q.before());
    }

    @Override
    public boolean personalAfter() {
        PersonalResetTransaction q = q();
        return q != null && state.personalResetImage(actor).equals(q.after());
    }

    /**
     * Plan.apply checks the baseline again and throws if it changed. The result reports whether
     * the inventory now equals the target.
     */
    @Override
    public boolean applyInventory() {
        if (!valid() || !inventoryBefore()) return false;
        q().items(player.registryAccess()).apply(player);
        return inventoryAfter();
    }

    /**
     * One compare-and-set call changes the personal image from before to after and moves the
     * journal from its current tag to the PERSONAL stage.
     */
    @Override
    public boolean applyPersonal() {
        PersonalResetTransaction q = q();
        return valid() && inventoryAfter() && personalBefore()
                && state.commitPersonalReset(
                actor,
                q.before(),
                q.after(),
                q.toNbt(),
                q.withStage(PersonalResetCoordinator.Stage.PERSONAL).toNbt());
    }

    @Override
    public boolean detachShared() {
        return valid() && personalAfter() && shared.detach();
    }

    @Override
    public boolean sharedDetached() {
        return shared.detached();
    }

    /**
     * raw is the expected value for the swap. A write between this read and the one inside q()
     * makes the compare fail and throw.
     */
    @Override
    public void questStage(PersonalResetCoordinator.Stage stage) {
        Tag raw = state.personalResetTransaction(actor);
        PersonalResetTransaction q = q();
        if (q == null || !state.comparePersonalResetTransaction(actor, raw,
                q.withStage(stage).toNbt())) {
            throw new IllegalStateException("Reset journal changed");
        }
    }

    /**
     * The journal must exist and describe the same transaction; requireNonNull throws if the
     * journal is gone. Only the stage of the current proof changes.
     */
    @Override
    public void playerStage(PersonalResetCoordinator.Stage stage) {
        PersonalResetTransaction p = p();
        if (p == null || !Objects.requireNonNull(q()).sameTransaction(p)) {
            throw new IllegalStateException("Reset player proof changed");
        }
        proof.set(p.withStage(stage).toNbt());
    }

    @Override
    public boolean checkpoint() {
        return valid() && PersonalResetItems.nativeStorageOnly(player)
                && checkpoint.getAsBoolean();
    }

    /**
     * Acknowledges the journal first through compare-and-set, then the proof. The result comes
     * from checkpoint(), so it can be false even after both writes.
     */
    boolean acknowledge() {
        PersonalResetTransaction q = q();
        PersonalResetTransaction p = p();
        if (!valid() || q.stage() != p.stage()
                || (q.stage() != PersonalResetCoordinator.Stage.COMMITTED
                && q.stage() != PersonalResetCoordinator.Stage.CANCELLED)) return false;
        if (!state.comparePersonalResetTransaction(actor, q.toNbt(), q.acknowledgedImage())) {
            return false;
        }
        proof.set(p.acknowledgedImage());
        return checkpoint();
    }
}
