/*
 * Builds and checks an NBT receipt for one intro delivery: the four ids, the offer type, a stage,
 * the embedded inventory plan, and before/after values for completions, the completed and paid
 * bitmasks, reward, balance and prosperity. prepare assembles the tag from caller values and then
 * passes it through fromNbt, so a fresh receipt must pass the same checks as one loaded from
 * storage. fromNbt recomputes every "after" value from the "before" values and the plan, and
 * rejects the tag on any mismatch or on a wrong-typed or malformed field. Instances are never
 * changed after construction: withStage and acknowledgedImage produce new tags, and
 * sameTransaction compares two receipts while ignoring stage and acknowledgement.
 */
package de.raldaro.shrine;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Validated NBT receipt for one intro plan delivery and its reward update. */
final class VillageIntroTransaction {
    /**
     * The validated tag; accessors read it, and nothing in this class writes to it after
     * construction.
     */
    private final CompoundTag image;

    /**
     * Stores a copy, so later edits to the caller's tag cannot change a validated receipt.
     */
    private VillageIntroTransaction(CompoundTag image) { this.image = image.copy(); }

    /**
     * Returns empty on any null reference argument, on balance overflow, or when the assembled tag
     * fails fromNbt, for example when completions is already 2, the offer is already completed, or
     * generation is below 1.
     */
    static Optional<VillageIntroTransaction> prepare(UUID receipt, UUID player, int generation,
                                                     UUID episode, UUID village,
                                                     VillageIntroInventoryPlan plan,
                                                     int completions, long balance, int prosperity,
                                                     int completed, int paid,
                                                     HolderLookup.Provider registries) {
        if (receipt == null || player == null || episode == null || village == null
                || plan == null || registries == null) return Optional.empty();
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putString("receipt", receipt.toString());
        tag.putString("actor", player.toString());
        tag.putString("episode", episode.toString());
        tag.putString("village", village.toString());
        tag.putInt("generation", generation);
        // The receipt revision is always 1 here; "generation" carries the caller's progress
        // generation.
        tag.putInt("revision", 1);
        tag.putString("offer", plan.type().id());
        tag.putString("stage", VillageIntroDeliveryCoordinator.Stage.BEFORE.name());
        tag.put("plan", plan.toNbt(registries));

        tag.putInt("completionsBefore", completions);
        tag.putInt("completionsAfter", completions + 1);
        tag.putInt("completedBefore", completed);
        tag.putInt("completedAfter", completed | plan.type().bit());
        // No reward if this offer was already paid or two offers were paid. Example: paid 0b001
        // and offer bit 0b010 give reward = plan.paidReward() and paidAfter 0b011; paid 0b011
        // gives reward 0, and paidAfter stays paid.
        int reward = (paid & plan.type().bit()) != 0 || Integer.bitCount(paid) >= 2 ? 0
                : plan.paidReward();
        tag.putInt("paidBefore", paid);
        tag.putInt("paidAfter", reward == 0 ? paid : paid | plan.type().bit());
        tag.putInt("reward", reward);
        tag.putLong("balanceBefore", balance);
        // Rejects the receipt when balance plus reward would pass Long.MAX_VALUE, instead of
        // wrapping.
        if (balance > Long.MAX_VALUE - reward) return Optional.empty();
        tag.putLong("balanceAfter", balance + reward);
        tag.putInt("prosperityBefore", prosperity);
        // Adds in long and clamps. Example: prosperity Integer.MAX_VALUE - 1 with reward 5 stores
        // Integer.MAX_VALUE instead of a negative number.
        tag.putInt("prosperityAfter", (int) Math.min(Integer.MAX_VALUE, prosperity + (long) reward));
        return fromNbt(tag, registries);
    }

    /**
     * Returns empty rather than throwing for any tag that is not a complete, self-consistent
     * receipt; this is also the gate for prepare.
     */
    static Optional<VillageIntroTransaction> fromNbt(Tag root, HolderLookup.Provider registries) {
        if (!(root instanceof CompoundTag tag) || registries == null) return Optional.empty();
        // The type checks come first so that the getIntOr and getLongOr defaults below never stand
        // in for absent or wrong-typed keys.
        for (String key : List.of("schema", "generation", "revision", "completionsBefore",
                "completionsAfter", "completedBefore", "completedAfter", "paidBefore",
                "paidAfter", "reward", "prosperityBefore", "prosperityAfter")) {
            if (!(tag.get(key) instanceof IntTag)) return Optional.empty();
        }
        if (!(tag.get("balanceBefore") instanceof LongTag) || !(tag.get("balanceAfter") instanceof LongTag)) return Optional.empty();
        if (tag.getIntOr("schema", 0) != 1 || tag.getIntOr("revision", 0) != 1
                || tag.getIntOr("generation", 0) < 1
                || !(tag.get("plan") instanceof CompoundTag planTag)) return Optional.empty();
        try {
            for (String key : List.of("receipt", "actor", "episode", "village")) {
                // Each id must parse as a UUID and must not be the nil UUID. Malformed text throws
                // IllegalArgumentException, which the catch at the bottom turns into empty.
                if (UUID.fromString(tag.getStringOr(key, "")).equals(new UUID(0, 0))) return Optional.empty();
            }
            // valueOf throws IllegalArgumentException for an unknown stage name, which is caught
            // the same way.
            VillageIntroDeliveryCoordinator.Stage expected =
                    VillageIntroDeliveryCoordinator.Stage.valueOf(tag.getStringOr("stage", ""));
            if (tag.contains("acknowledged")) {
                // The flag is accepted only as byte 1 on a COMMITTED or CANCELLED stage, which
                // matches what acknowledgedImage writes.
                if (!(tag.get("acknowledged") instanceof ByteTag ack) || ack.byteValue() != 1
                        || (expected != VillageIntroDeliveryCoordinator.Stage.COMMITTED
                        && expected != VillageIntroDeliveryCoordinator.Stage.CANCELLED)) return Optional.empty();
            }
            Optional<VillageIntroInventoryPlan> embedded =
                    VillageIntroInventoryPlan.fromNbt(planTag, registries);
            VillageIntroRequestType offer = VillageIntroRequestType.fromId(tag.getStringOr("offer", ""));
            // The plan must decode, and its type must equal the offer id.
            if (embedded.isEmpty() || offer == null || embedded.get().type() != offer) return Optional.empty();
            int completions = tag.getIntOr("completionsBefore", -1);
            int completed = tag.getIntOr("completedBefore", -1);
            int paid = tag.getIntOr("paidBefore", -1);
            // Before the delivery, completions must be 0 or 1, and the completed mask must have at
            // most one bit set and not include this offer.
            if (completions < 0 || completions >= 2 || !mask(completed) || Integer.bitCount(completed) >= 2
                    || (completed & offer.bit()) != 0 || !mask(paid)) return Optional.empty();
            // This is the same reward rule as in prepare, applied to the decoded plan.
            int expectedReward = (paid & offer.bit()) != 0 || Integer.bitCount(paid) >= 2
                    ? 0 : embedded.get().paidReward();
            long balance = tag.getLongOr("balanceBefore", -1);
            int prosperity = tag.getIntOr("prosperityBefore", -1);
            // Every after value must match the value recomputed from its before value.
            if (balance < 0 || balance > Long.MAX_VALUE - expectedReward || prosperity < 0
                    || tag.getIntOr("reward", -1) != expectedReward
                    || tag.getLongOr("balanceAfter", -1) != balance + expectedReward
                    || tag.getIntOr("completionsAfter", -1) != completions + 1
                    || tag.getIntOr("completedAfter", -1) != (completed | offer.bit())
                    || tag.getIntOr("paidAfter", -1) != (expectedReward == 0 ? paid : paid | offer.bit())
                    || tag.getIntOr("prosperityAfter", -1) != (int) Math.min(Integer.MAX_VALUE,
                    prosperity + (long) expectedReward)) return Optional.empty();
            return Optional.of(new VillageIntroTransaction(tag));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    /**
     * Accepts only the low three bits with at most two of them set. For example, 0b101 passes,
     * while 0b111 and 0b1000 fail.
     */
    private static boolean mask(int value) {
        return value >= 0 && (value & ~7) == 0 && Integer.bitCount(value) <= 2;
    }

    /**
     * The accessors read the validated image, so their defaults are not reached for the keys
     * fromNbt required.
     */
    UUID actor() { return UUID.fromString(image.getStringOr("actor", "")); }
    UUID receipt() { return UUID.fromString(image.getStringOr("receipt", "")); }
    int generation() { return image.getIntOr("generation", 0); }
    int reward() { return image.getIntOr("reward", 0); }
    int completionsAfter() { return image.getIntOr("completionsAfter", 0); }
    long balanceBefore() { return image.getLongOr("balanceBefore", 0); }
    long balanceAfter() { return image.getLongOr("balanceAfter", 0); }
    int prosperityAfter() { return image.getIntOr("prosperityAfter", 0); }
    int prosperityBefore() { return image.getIntOr("prosperityBefore", 0); }
    int completionsBefore() { return image.getIntOr("completionsBefore", 0); }
    int completedBefore() { return image.getIntOr("completedBefore", 0); }
    int completedAfter() { return image.getIntOr("completedAfter", 0); }
    int paidBefore() { return image.getIntOr("paidBefore", 0); }
    int paidAfter() { return image.getIntOr("paidAfter", 0); }
    UUID village() { return UUID.fromString(image.getStringOr("village", "")); }
    UUID episode() { return UUID.fromString(image.getStringOr("episode", "")); }
    VillageIntroRequestType type() { return VillageIntroRequestType.fromId(image.getStringOr("offer", "")); }
    /**
     * Decodes the plan again on each call. orElseThrow throws NoSuchElementException if it no
     * longer decodes with the given registries.
     */
    VillageIntroInventoryPlan plan(HolderLookup.Provider registries) {
        return VillageIntroInventoryPlan.fromNbt(image.getCompoundOrEmpty("plan"), registries).orElseThrow();
    }
    VillageIntroDeliveryCoordinator.Stage stage() {
        return VillageIntroDeliveryCoordinator.Stage.valueOf(image.getStringOr("stage", ""));
    }
    CompoundTag toNbt() { return image.copy(); }
    boolean acknowledged() { return image.getBooleanOr("acknowledged", false); }
    /**
     * Allowed only on terminal stages, and throws otherwise. It returns a flagged copy and leaves
     * this receipt unchanged.
     */
    CompoundTag acknowledgedImage() {
        if (stage() != VillageIntroDeliveryCoordinator.Stage.COMMITTED
                && stage() != VillageIntroDeliveryCoordinator.Stage.CANCELLED) {
            throw new IllegalStateException("Nonterminal intro claim");
        }
        CompoundTag copy = image.copy();
        copy.putBoolean("acknowledged", true);
        return copy;
    }

    /**
     * Drops the acknowledgement, because fromNbt accepts the flag only on COMMITTED or CANCELLED.
     * The result is not validated again.
     */
    VillageIntroTransaction withStage(VillageIntroDeliveryCoordinator.Stage next) {
        CompoundTag copy = image.copy();
        copy.remove("acknowledged");
        copy.putString("stage", next.name());
        return new VillageIntroTransaction(copy);
    }

    /**
     * True when the two receipts are equal in every field except stage and acknowledgement, so one
     * receipt matches itself at any stage.
     */
    boolean sameTransaction(VillageIntroTransaction other) {
        if (other == null) return false;
        CompoundTag left = image.copy();
        CompoundTag right = other.image.copy();
        left.remove("stage");
        right.remove("stage");
        left.remove("acknowledged");
        right.remove("acknowledged");
        return left.equals(right);
    }
}
