/*
 * Stores the wallet's current transfer marker inside a versioned tag and enforces the order in
 * which that marker may change. A tag that cannot be understood makes the journal read-only. It
 * then refuses begin and advance and writes back exactly what it loaded.
 */
package de.raldaro.kingdom;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

/** Versioned account journal that keeps the other fields it was loaded with. */
public final class MarketWalletJournal {
    /**
     * The whole tag as loaded, kept so toNbt preserves fields this class does not read.
     */
    private Tag retained = new CompoundTag();
    private MarketTransferMarker marker;
    private boolean readOnly;

    public boolean readOnly() {
        return readOnly;
    }

    public Optional<MarketTransferMarker> marker() {
        return Optional.ofNullable(marker);
    }

    public boolean begin(UUID actor, MarketTransferMarker before,
                         long currentBalance) {
        // The new marker must be this actor's BEFORE marker, and its beforeBalance must equal the
        // current balance.
        if (readOnly || before == null || !before.actor().equals(actor)
                || before.stage() != MarketTransferMarker.Stage.BEFORE
                || before.beforeBalance() != currentBalance) return false;
        if (marker != null) {
            // Repeating begin for the same receipt succeeds only while the identical transfer is
            // still at BEFORE; a different receipt may replace only a finished marker.
            if (marker.receipt().equals(before.receipt()))
                return marker.stage() == MarketTransferMarker.Stage.BEFORE
                        && marker.sameTransfer(before);
            if (marker.stage() != MarketTransferMarker.Stage.COMMITTED
                    && marker.stage() != MarketTransferMarker.Stage.CANCELLED)
                return false;
        }
        marker = before;
        return true;
    }

    public boolean advance(MarketTransferMarker next) {
        if (readOnly || marker == null || next == null || !marker.sameTransfer(next))
            return false;
        MarketTransferMarker.Stage current = marker.stage();
        MarketTransferMarker.Stage candidate = next.stage();
        // Re-applying the current stage succeeds without change, so repeated reconcile calls do
        // not fail here.
        if (current == candidate) return true;
        // The allowed steps are BEFORE to AFTER, BEFORE to CANCELLED and AFTER to COMMITTED.
        // Anything else, including leaving a terminal stage, is refused.
        if (!(current == MarketTransferMarker.Stage.BEFORE
                && (candidate == MarketTransferMarker.Stage.AFTER
                        || candidate == MarketTransferMarker.Stage.CANCELLED))
                && !(current == MarketTransferMarker.Stage.AFTER
                        && candidate == MarketTransferMarker.Stage.COMMITTED))
            return false;
        marker = marker.withStage(candidate);
        return true;
    }

    public Tag toNbt() {
        // A read-only journal writes back its loaded tag unchanged.
        if (readOnly) return retained.copy();
        CompoundTag root = retained instanceof CompoundTag c
                ? c.copy() : new CompoundTag();
        root.putInt("schema", 1);
        if (marker != null) root.put("marker", marker.toNbt());
        return root;
    }

    public static MarketWalletJournal fromNbt(Tag raw) {
        MarketWalletJournal result = new MarketWalletJournal();
        // A null tag gives an empty, writable journal.
        if (raw == null) return result;
        result.retained = raw.copy();
        if (!(raw instanceof CompoundTag root)
                || !(root.get("schema") instanceof IntTag)
                || root.getIntOr("schema", -1) != 1) {
            result.readOnly = true;
            return result;
        }
        if (root.contains("marker")) {
            result.marker = MarketTransferMarker.fromNbt(root.get("marker"))
                    .orElse(null);
            // A marker that fails validation makes the journal read-only instead of being dropped.
            if (result.marker == null) result.readOnly = true;
        }
        return result;
    }
}
