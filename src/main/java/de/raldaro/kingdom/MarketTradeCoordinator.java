/*
 * Runs one market trade for a single actor across three stores: the ledger's receipt, the wallet
 * journal held in the player data, and a marker tag on the player. The inventory is changed by a
 * plan. execute writes a BEFORE marker to the wallet and to the player, checkpoints through
 * persist, applies the item plan, moves the player marker to AFTER, checkpoints again, mutates the
 * wallet and then hands off to reconcile. reconcile lets the ledger choose commit or cancel,
 * advances both markers to that terminal stage, checkpoints and acknowledges the receipt. Any
 * failed step returns HELD, so a later reconcile can finish from whatever markers were saved.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;

/**
 * Composes quote, wallet/player proofs, inventory boundary, receipt, and reconcile.
 */
public final class MarketTradeCoordinator {
    /**
     * REJECTED comes only from execute, for a null or foreign quote, a null plan or a failed
     * prepare. HELD undoes nothing, so markers already written stay in place for a later call to
     * resume.
     */
    public enum Result {COMMITTED, CANCELLED, HELD, REJECTED}

    /** Reads and writes the transfer marker stored on the player. */
    public interface PlayerProof {
        /**
         * ready treats a null tag as no player marker at all.
         */
        Tag get();

        void set(CompoundTag marker);

        /**
         * The default null makes completedForeignProof refuse every marker left by another actor,
         * so such a player cannot start a new trade unless an implementation supplies that actor's
         * journal.
         */
        default MarketWalletJournal originalWallet(UUID actor) {
            return null;
        }
    }

    private final KingdomMarketLedger ledger;
    private final UUID actor;
    private final PlayerQuestData data;
    private final Container bag;
    private final PlayerProof player;
    private final HolderLookup.Provider registries;
    /**
     * Called only through checkpoint, so a false result and a thrown RuntimeException both count
     * as not durable.
     */
    private final BooleanSupplier persist;
    private final Predicate<MarketTransferMarker> mutateWallet;
    private final Consumer<KingdomMarketLedger.Quote> prepared;

    public MarketTradeCoordinator(KingdomMarketLedger ledger, UUID actor,
                                  PlayerQuestData data, Container bag,
                                  PlayerProof player, HolderLookup.Provider registries,
                                  BooleanSupplier persist,
                                  Predicate<MarketTransferMarker> mutateWallet) {
        // Supplies a no-op prepared callback.
        this(ledger, actor, data, bag, player, registries, persist, mutateWallet,
                quote -> {});
    }

    /**
     * @param persist  durability gate for every externally visible boundary.
     * @param mutateWallet  mutation of the authoritative account; a false result
     * or an exception holds the trade.
     * @param prepared callback run after both markers are written and before the
     * first checkpoint; an exception holds the trade.
     */
    public MarketTradeCoordinator(KingdomMarketLedger ledger, UUID actor,
                                  PlayerQuestData data, Container bag,
                                  PlayerProof player, HolderLookup.Provider registries,
                                  BooleanSupplier persist,
                                  Predicate<MarketTransferMarker> mutateWallet,
                                  Consumer<KingdomMarketLedger.Quote> prepared) {
        this.ledger = Objects.requireNonNull(ledger);
        this.actor = Objects.requireNonNull(actor);
        this.data = Objects.requireNonNull(data);
        this.bag = Objects.requireNonNull(bag);
        this.player = Objects.requireNonNull(player);
        this.registries = Objects.requireNonNull(registries);
        this.persist = Objects.requireNonNull(persist);
        this.mutateWallet = Objects.requireNonNull(mutateWallet);
        this.prepared = Objects.requireNonNull(prepared);
    }

    /**
     * Executes one quote, or reconciles it if a receipt for it already exists.
     */
    public Result execute(KingdomMarketLedger.Quote quote,
                          MarketInventoryPlan plan, long now) {
        // A quote for another actor is rejected before anything is read or written.
        if (quote == null || !actor.equals(quote.actor()) || plan == null)
            return Result.REJECTED;
        // An existing receipt means this quote was already prepared, so execute resumes it instead
        // of preparing it twice.
        if (ledger.receipt(quote.id()).isPresent()) return reconcile(quote.id());
        if (!ready()) return Result.HELD;
        if (ledger.prepareNative(quote, actor, data.getCurrencyBalance(), bag,
                plan, registries, now).isEmpty()) return Result.REJECTED;
        // orElseThrow throws if the ledger holds no BEFORE marker for this id after a successful
        // prepare.
        MarketTransferMarker before = ledger.marker(quote.id(),
                MarketTransferMarker.Stage.BEFORE).orElseThrow();

        // First checkpoint all three stores before either money or items move.
        if (!data.marketWallet().begin(actor, before, data.getCurrencyBalance()))
            return Result.HELD;
        // The player gets the marker only after the wallet journal accepted it, so both stores
        // hold the same BEFORE marker before the first checkpoint.
        player.set(before.toNbt());
        try {
            // An exception here holds the trade with both BEFORE markers written but not yet
            // checkpointed.
            prepared.accept(quote);
        } catch (RuntimeException proofFailure) {
            return Result.HELD;
        }
        // Items move only after this checkpoint succeeds; if it fails, nothing has moved yet.
        if (!checkpoint()) return Result.HELD;

        // A plan that cannot be applied is not held but reconciled at once, leaving the ledger to
        // resolve the receipt from the saved BEFORE markers.
        if (!plan.apply(bag)) return reconcile(quote.id());
        MarketTransferMarker after = before.withStage(
                MarketTransferMarker.Stage.AFTER);
        // Only the player marker moves to AFTER here; this method does not advance the wallet
        // journal itself.
        player.set(after.toNbt());
        // Makes the item move durable before the account is touched.
        if (!checkpoint()) return Result.HELD;
        try {
            // A failed or throwing wallet mutation holds the trade.
            if (!mutateWallet.test(after)) return Result.HELD;
        } catch (RuntimeException walletFailure) {
            return Result.HELD;
        }
        // Even after a successful wallet mutation, the result comes from reconcile, which resolves
        // and acknowledges the receipt.
        return reconcile(quote.id());
    }

    /** Recovers an existing receipt and player marker to their common terminal. */
    public Result reconcile(UUID id) {
        Optional<KingdomMarketLedger.ReceiptView> view = ledger.receipt(id);
        Optional<MarketTransferMarker> wallet = data.marketWallet().marker();
        Optional<MarketTransferMarker> item = MarketTransferMarker.fromNbt(
                player.get());
        // Every precondition failure returns HELD without writing anything: a read-only store, no
        // receipt, a receipt of another actor, no stored plan, a missing marker, or wallet and
        // player markers describing different transfers.
        if (ledger.readOnly() || data.marketWallet().readOnly() || view.isEmpty()
                || !actor.equals(view.get().quote().actor())
                || ledger.nativePlan(id, registries).isEmpty()
                || wallet.isEmpty() || item.isEmpty()
                || !wallet.get().sameTransfer(item.get())) return Result.HELD;
        MarketTransferMarker expected = ledger.marker(id,
                MarketTransferMarker.Stage.BEFORE).orElseThrow();
        // The wallet marker must also match the ledger's own BEFORE marker for this id, tying both
        // saved markers to this receipt.
        if (!wallet.get().sameTransfer(expected)) return Result.HELD;

        KingdomMarketLedger.Phase phase = view.get().phase();
        // Only the COMMITTED and CANCELLED ledger phases map to a terminal stage; any other phase
        // leaves terminal null and falls through to resolution.
        MarketTransferMarker.Stage terminal = phase == KingdomMarketLedger.Phase.COMMITTED
                ? MarketTransferMarker.Stage.COMMITTED
                : phase == KingdomMarketLedger.Phase.CANCELLED
                ? MarketTransferMarker.Stage.CANCELLED : null;
        // Both markers already sit at the ledger's terminal, so at most the acknowledgement is
        // missing. It is written only after a checkpoint, and a repeat call after acknowledgement
        // returns the same result without persisting.
        if (terminal != null && wallet.get().stage() == terminal
                && item.get().stage() == terminal) {
            if (!ledger.nativeAcknowledged(id)) {
                if (!checkpoint() || !ledger.acknowledgeNative(id, actor,
                        wallet.get().toNbt(), item.get().toNbt())) return Result.HELD;
            }
            return terminal == MarketTransferMarker.Stage.COMMITTED
                    ? Result.COMMITTED : Result.CANCELLED;
        }
        // Persists the current markers before the ledger is asked to resolve.
        if (!checkpoint()) return Result.HELD;
        // The ledger decides whether the transfer commits or is cancelled.
        KingdomMarketLedger.Resolution resolved = ledger.resolveNative(
                id, actor, data.getCurrencyBalance(), bag, wallet.get().toNbt(),
                item.get().toNbt(), registries);
        if (resolved == KingdomMarketLedger.Resolution.HELD) return Result.HELD;
        MarketTransferMarker.Stage next = resolved == KingdomMarketLedger.Resolution.COMMITTED
                ? MarketTransferMarker.Stage.COMMITTED
                : MarketTransferMarker.Stage.CANCELLED;
        // The journal allows BEFORE to CANCELLED and AFTER to COMMITTED, but not BEFORE to
        // COMMITTED. For example, a COMMITTED resolution while the journal still records BEFORE
        // makes advance return false, and the trade is held before the player tag changes.
        if (!data.marketWallet().advance(wallet.get().withStage(next)))
            return Result.HELD;
        player.set(item.get().withStage(next).toNbt());
        // Acknowledges with the markers as now stored, read back from the journal and the player
        // after a checkpoint.
        if (!checkpoint() || !ledger.acknowledgeNative(id, actor,
                data.marketWallet().marker().orElseThrow().toNbt(), player.get())) return Result.HELD;
        return resolved == KingdomMarketLedger.Resolution.COMMITTED
                ? Result.COMMITTED : Result.CANCELLED;
    }

    /**
     * A new quote may start only when nothing is pending and any existing
     * wallet and player markers describe the same transfer in a terminal stage.
     */
    private boolean ready() {
        // Read-only stores or any pending quote for this actor block a new trade.
        if (ledger.readOnly() || data.marketWallet().readOnly()
                || !ledger.pending(actor).isEmpty()) return false;
        Optional<MarketTransferMarker> wallet = data.marketWallet().marker();
        Tag raw = player.get();
        // With no wallet marker, the player must carry no marker or a finished marker of another
        // actor; a marker of this actor without a wallet entry blocks trading.
        if (wallet.isEmpty()) return raw == null || completedForeignProof(raw);
        Optional<MarketTransferMarker> item = MarketTransferMarker.fromNbt(raw);
        // Otherwise both markers must be this actor's same transfer at the same terminal stage, so
        // BEFORE or AFTER on either side blocks.
        return item.isPresent()
                && wallet.get().actor().equals(actor)
                && wallet.get().sameTransfer(item.get())
                && wallet.get().stage() == item.get().stage()
                && (wallet.get().stage() == MarketTransferMarker.Stage.COMMITTED
                || wallet.get().stage() == MarketTransferMarker.Stage.CANCELLED);
    }

    /**
     * Accepts a player marker of another actor only when that actor's own
     * wallet marker and the receipt's terminal state show the trade finished.
     */
    private boolean completedForeignProof(Tag raw) {
        Optional<MarketTransferMarker> proof = MarketTransferMarker.fromNbt(raw);
        // Markers of this actor are refused here, because ready accepts them only alongside a
        // matching wallet marker.
        if (proof.isEmpty() || actor.equals(proof.get().actor())) return false;
        MarketTransferMarker marker = proof.get();
        if (marker.stage() != MarketTransferMarker.Stage.COMMITTED
                && marker.stage() != MarketTransferMarker.Stage.CANCELLED)
            return false;
        MarketWalletJournal original = player.originalWallet(marker.actor());
        // The other actor's journal must be writable, that actor must have no pending quote, and
        // the journal must hold the same transfer at the same stage.
        if (original == null || original.readOnly()
                || !ledger.pending(marker.actor()).isEmpty()) return false;
        Optional<MarketTransferMarker> saved = original.marker();
        if (saved.isEmpty() || saved.get().stage() != marker.stage()
                || !saved.get().sameTransfer(marker)) return false;
        Optional<KingdomMarketLedger.ReceiptView> receipt =
                ledger.receipt(marker.receipt());
        // Because && binds tighter than ||, the marker is accepted when the ledger has no receipt
        // for it. Otherwise the receipt must be acknowledged, belong to that actor and have the
        // phase matching the marker's stage.
        return receipt.isEmpty() || ledger.nativeAcknowledged(marker.receipt())
                && receipt.get().quote().actor().equals(marker.actor())
                && (marker.stage() == MarketTransferMarker.Stage.COMMITTED
                ? receipt.get().phase() == KingdomMarketLedger.Phase.COMMITTED
                : receipt.get().phase() == KingdomMarketLedger.Phase.CANCELLED);
    }

    /**
     * Turns a false result or a RuntimeException from persist into false, so every caller holds
     * the trade in both cases.
     */
    private boolean checkpoint() {
        try {
            return persist.getAsBoolean();
        } catch (RuntimeException persistFailure) {
            return false;
        }
    }
}
