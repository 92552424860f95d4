/*
 * Drives one reset receipt through the Port in a fixed order: inventory first, then personal quest
 * state, then detaching shared state, then writing a terminal stage to both proofs. Each step is
 * guarded by before/after checks and followed by checkpoint(). Any false check or RuntimeException
 * returns HELD and leaves the receipt recorded. recover() reads the quest and player proof stages
 * to re-enter the sequence where it stopped. The player proof records inventory progress (BEFORE,
 * AFTER), while the quest proof records PERSONAL and SHARED.
 */
package de.raldaro.data;

import java.util.Objects;
import java.util.UUID;

/**
 * Executes one personal terminal reset through independently ordered participants.
 *
 * <p>The participants are the player's inventory, personal quest state and shared Quest state.
 * Each step is checkpointed, so an interrupted reset can be resumed from the recorded stages of
 * the quest and player proofs.</p>
 */
final class PersonalResetCoordinator {
    /**
     * COMMITTED and CANCELLED are terminal and are always written to both proofs together by
     * terminal().
     */
    enum Stage {
        BEFORE, AFTER, PERSONAL, SHARED, COMMITTED, CANCELLED
    }

    /**
     * HELD leaves the recorded receipt in place for a later recover(); REJECTED means no receipt
     * was prepared.
     */
    enum Result {
        REJECTED, HELD, COMMITTED, CANCELLED
    }

    record Proof(UUID receipt, Stage stage) {
        Proof {
            Objects.requireNonNull(receipt);
            Objects.requireNonNull(stage);
        }
    }

    interface Port {
        boolean valid();
        boolean validateNew();
        /** Whether a new receipt may start while another one is recorded; by default it may not. */
        default boolean canBeginNext() { return false; }
        Proof questProof();
        Proof playerProof();
        void prepare(UUID receipt);
        boolean inventoryBefore();
        boolean inventoryAfter();
        boolean personalBefore();
        boolean personalAfter();
        boolean applyInventory();
        boolean applyPersonal();
        boolean detachShared();
        boolean sharedDetached();
        void questStage(Stage stage);
        void playerStage(Stage stage);
        boolean checkpoint();
    }

    private final Port port;

    PersonalResetCoordinator(Port port) { this.port = Objects.requireNonNull(port); }

    /** Starts a new participant decision and drives it as far as possible. */
    Result execute(UUID receipt) {
        if (receipt == null) return Result.REJECTED;
        try {
            // If the recorded receipt matches, the call becomes a retry and goes to recover(). A
            // different receipt is held unless canBeginNext() allows it.
            if (port.questProof() != null) {
                if (receipt.equals(port.questProof().receipt())) return recover();
                if (!port.canBeginNext()) return Result.HELD;
            }
            if (!port.validateNew()) return Result.REJECTED;
            port.prepare(receipt);
            // This checkpoint persists the prepared state before any inventory change, so a crash
            // here leaves both proofs at BEFORE, which recover() cancels.
            if (!matching() || !port.inventoryBefore() || !port.personalBefore() || !port.checkpoint())
                return Result.HELD;
            if (!port.applyInventory()) return Result.HELD;
            // AFTER is written only after applyInventory() succeeds; the checkpoint on the next
            // line makes it durable before personal state changes.
            port.playerStage(Stage.AFTER);
            if (!port.inventoryAfter() || !port.checkpoint()) return Result.HELD;
            return finishPersonal();
        } catch (RuntimeException uncertain) {
            return Result.HELD;
        }
    }

    /** Drives a persisted receipt forward from the stages recorded in both proofs. */
    Result recover() {
        try {
            if (!matching()) return Result.HELD;
            Stage q = port.questProof().stage(), p = port.playerProof().stage();
            // When both proofs are already terminal, recovery only re-checkpoints, so repeated
            // calls report the same outcome.
            if (q == p && (q == Stage.COMMITTED || q == Stage.CANCELLED))
                return port.checkpoint() ? (q == Stage.COMMITTED ? Result.COMMITTED : Result.CANCELLED) : Result.HELD;
            // Cancelling is allowed only while neither proof is past BEFORE. For example, quest
            // CANCELLED with player AFTER stays HELD.
            if (q == Stage.CANCELLED || p == Stage.CANCELLED) {
                if ((q != Stage.BEFORE && q != Stage.CANCELLED) || (p != Stage.BEFORE && p != Stage.CANCELLED)
                        || !port.inventoryBefore() || !port.personalBefore()) return Result.HELD;
                return terminal(Stage.CANCELLED);
            }
            // Quest BEFORE means personal state is untouched. Player BEFORE with inventory
            // untouched is cancelled; player AFTER resumes at the personal step.
            if (q == Stage.BEFORE) {
                if (!port.personalBefore()) return Result.HELD;
                if (p == Stage.BEFORE && port.inventoryBefore()) return terminal(Stage.CANCELLED);
                if (p == Stage.AFTER && port.inventoryAfter() && port.checkpoint()) return finishPersonal();
                return Result.HELD;
            }
            // Personal state is already applied here; a player still at BEFORE gets its inventory
            // applied now before the shared step.
            if ((q == Stage.PERSONAL || q == Stage.SHARED || q == Stage.COMMITTED) && port.personalAfter()) {
                if (p == Stage.BEFORE) {
                    if (!port.inventoryBefore() || !port.checkpoint() || !port.applyInventory()) return Result.HELD;
                    port.playerStage(Stage.AFTER);
                    if (!port.inventoryAfter() || !port.checkpoint()) return Result.HELD;
                } else if ((p != Stage.AFTER && p != Stage.COMMITTED) || !port.inventoryAfter()) return Result.HELD;
                return finishShared();
            }
            return Result.HELD;
        } catch (RuntimeException uncertain) {
            return Result.HELD;
        }
    }

    private boolean matching() {
        return port.valid() && port.questProof() != null && port.playerProof() != null
                && port.questProof().receipt().equals(port.playerProof().receipt());
    }

    private Result finishPersonal() {
        if (!matching() || !port.inventoryAfter() || !port.personalBefore() || !port.applyPersonal()) return Result.HELD;
        port.questStage(Stage.PERSONAL);
        if (!port.personalAfter() || !port.checkpoint()) return Result.HELD;
        return finishShared();
    }

    private Result finishShared() {
        if (!matching() || !port.inventoryAfter() || !port.personalAfter()) return Result.HELD;
        // Detachment is skipped only when the quest stage is past PERSONAL and shared state
        // already reports detached; at PERSONAL it always runs.
        if (port.questProof().stage() != Stage.PERSONAL && port.sharedDetached()) {
            // Shared state is already detached; only the terminal stage remains to be written.
        } else {
            if (!port.detachShared() || !port.sharedDetached()) return Result.HELD;
            port.questStage(Stage.SHARED);
            if (!port.checkpoint()) return Result.HELD;
        }
        return terminal(Stage.COMMITTED);
    }

    private Result terminal(Stage stage) {
        // If the checkpoint fails, the result is HELD, and recover() later reaches this method
        // again through the shared step.
        port.questStage(stage);
        port.playerStage(stage);
        if (!port.checkpoint()) return Result.HELD;
        return stage == Stage.COMMITTED ? Result.COMMITTED : Result.CANCELLED;
    }
}
