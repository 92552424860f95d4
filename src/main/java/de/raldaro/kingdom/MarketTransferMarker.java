/*
 * Holds one transfer record as an NBT compound together with a stage, and converts it to and from
 * the tag stored in both the wallet journal and the player. fromNbt checks every field of the
 * transfer before building a marker. withStage keeps the transfer and the extra fields and changes
 * only the stage. sameTransfer compares transfers while ignoring the stage.
 */
package de.raldaro.kingdom;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Crash journal for a transfer between stable account and inventory effects. */
public final class MarketTransferMarker {
    public enum Stage {BEFORE, AFTER, COMMITTED, CANCELLED}

    private final CompoundTag transfer;
    private final Stage stage;
    /**
     * Extra root fields from the tag this marker was read from, written back by toNbt so unknown
     * data survives a round trip.
     */
    private final CompoundTag retained;

    MarketTransferMarker(CompoundTag transfer, Stage stage) {
        this(transfer, stage, new CompoundTag());
    }

    private MarketTransferMarker(CompoundTag transfer, Stage stage,
                                  CompoundTag retained) {
        // Both compounds are copied, so later changes to the caller's tags cannot alter this
        // marker.
        this.transfer = transfer.copy();
        this.stage = stage;
        this.retained = retained.copy();
    }

    public Stage stage() {
        return stage;
    }

    public UUID actor() {
        // Markers built by fromNbt have already passed the UUID parse of this field.
        return UUID.fromString(transfer.getStringOr("actor", ""));
    }

    public UUID receipt() {
        return UUID.fromString(transfer.getStringOr("id", ""));
    }

    public long beforeBalance() {
        return transfer.getLongOr("beforeBalance", -1L);
    }

    public long afterBalance() {
        return transfer.getLongOr("afterBalance", -1L);
    }

    public boolean sameTransfer(MarketTransferMarker other) {
        // Compares only the transfer compound, so markers at different stages or with different
        // retained fields still count as the same transfer.
        return other != null && transfer.equals(other.transfer);
    }

    public MarketTransferMarker withStage(Stage next) {
        return new MarketTransferMarker(transfer, Objects.requireNonNull(next),
                retained);
    }

    boolean matches(CompoundTag expected) {
        return transfer.equals(expected);
    }

    public CompoundTag toNbt() {
        // Starts from the retained fields and then overwrites schema, stage and transfer, so those
        // three always reflect this marker.
        CompoundTag out = retained.copy();
        out.putInt("schema", 1);
        out.putString("stage", stage.name());
        out.put("transfer", transfer.copy());
        return out;
    }

    public static Optional<MarketTransferMarker> fromNbt(Tag raw) {
        // Every failed check yields empty rather than an exception.
        if (!(raw instanceof CompoundTag root)
                || !(root.get("schema") instanceof IntTag)
                || root.getIntOr("schema", -1) != 1) return Optional.empty();
        if (!(root.get("transfer") instanceof CompoundTag transfer)) return Optional.empty();
        try {
            // Each of the four ids must parse as a UUID and differ from
            // BuildingSessionPolicy.NONE.
            for (String key : List.of("id", "actor", "visit", "trader"))
                if (UUID.fromString(transfer.getStringOr(key, "")).equals(BuildingSessionPolicy.NONE)) return Optional.empty();
            if (!transfer.getStringOr("sku", "").matches("[a-z0-9_]{1,32}"))
                return Optional.empty();
            // Amounts must be stored as long tags, not as other numeric types, and must be
            // non-negative.
            for (String key : List.of("price", "beforeBalance", "afterBalance"))
                if (!(transfer.get(key) instanceof LongTag amount)
                        || amount.longValue() < 0L)
                    return Optional.empty();
            long price = transfer.getLongOr("price", 0L);
            long before = transfer.getLongOr("beforeBalance", -1L);
            long after = transfer.getLongOr("afterBalance", -1L);
            // The price must be at least 1 and at most the fixed upper bound, and the quantity
            // runs from 1 to 128.
            if (price < 1L || price > 128000000000L
                    || !(transfer.get("plan") instanceof CompoundTag plan)
                    || !(plan.get("schema") instanceof IntTag)
                    || plan.getIntOr("schema", -1) != 1
                    || !(plan.get("quantity") instanceof IntTag)
                    || plan.getIntOr("quantity", 0) < 1
                    || plan.getIntOr("quantity", 0) > 128
                    || !(plan.get("commodity") instanceof CompoundTag)) return Optional.empty();
            String side = plan.getStringOr("side", "");
            // The balances must agree with the side. With price 120 and beforeBalance 500, a BUY
            // needs afterBalance 380 and a SELL needs 620. The SELL bound keeps before plus price
            // from overflowing a long.
            if (!(side.equals("BUY") && before >= price && after == before - price)
                    && !(side.equals("SELL") && before <= Long.MAX_VALUE - price
                    && after == before + price)) return Optional.empty();
            // Both inventory snapshots need exactly 36 compound slots, and limits needs 36 ints
            // from 0 to 64.
            for (String key : List.of("before", "after")) {
                if (!(plan.get(key) instanceof ListTag slots)
                        || slots.size() != 36) return Optional.empty();
                for (Tag slot : slots)
                    if (!(slot instanceof CompoundTag)) return Optional.empty();
            }
            if (!(plan.get("limits") instanceof ListTag limits)
                    || limits.size() != 36) return Optional.empty();
            for (Tag value : limits) {
                if (!(value instanceof IntTag limit)
                        || limit.intValue() < 0 || limit.intValue() > 64)
                    return Optional.empty();
            }
            // The whole root is kept as retained data. A stage name that is not a Stage constant
            // throws IllegalArgumentException, which, like a bad UUID, is caught as malformed.
            return Optional.of(new MarketTransferMarker(transfer,
                    Stage.valueOf(root.getStringOr("stage", "")), root));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }
}
