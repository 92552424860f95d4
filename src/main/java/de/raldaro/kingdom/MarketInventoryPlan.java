/*
 * Captures a buy or sell of one plain commodity against the first 36 slots of a container as
 * before and after snapshots plus per-slot stack limits. plan reads the container and computes the
 * after state with distribute. apply later writes it only if the container still equals before,
 * and reports whether it then equals after. toNbt and fromNbt persist a plan; loading reruns
 * distribute on the saved before and limits and rejects any save whose after differs. Stacks,
 * limits and the loaded tag are copied when a plan is built, and commodity() hands out a copy.
 */
package de.raldaro.kingdom;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** All-or-nothing representation of one observed sale/purchase transition. */
public final class MarketInventoryPlan {
    /**
     * Only slots 0..35 are read, compared or written; other slots of a larger container are left
     * alone.
     */
    private static final int SLOTS = 36;

    private final ItemStack commodity;
    private final KingdomMarketLedger.Side side;
    private final int quantity;
    private final List<ItemStack> before;
    private final List<ItemStack> after;
    /**
     * Per-slot ceilings for the commodity, stored so a reload redistributes exactly the same way.
     */
    private final int[] limits;
    /**
     * Tag the plan was loaded from; when set, toNbt returns a copy of it instead of re-encoding.
     */
    private final CompoundTag retained;

    private MarketInventoryPlan(ItemStack commodity, KingdomMarketLedger.Side side, int quantity,
            List<ItemStack> before, List<ItemStack> after, int[] limits, CompoundTag retained) {
        this.commodity = commodity.copy();
        this.side = side;
        this.quantity = quantity;
        this.before = copy(before);
        this.after = copy(after);
        this.limits = limits.clone();
        this.retained = retained == null ? null : retained.copy();
    }

    public static Optional<MarketInventoryPlan> plan(Container canonicalBag, ItemStack commodity,
            KingdomMarketLedger.Side side, int quantity) {
        // Quantity must be 1..128 and the commodity a plain stack, as checked by plain.
        if (canonicalBag == null || canonicalBag.getContainerSize() < SLOTS || !plain(commodity)
                || side == null || quantity < 1 || quantity > 128) return Optional.empty();
        var before = new java.util.ArrayList<ItemStack>(SLOTS);
        var limits = new int[SLOTS];
        for (int slot = 0; slot < SLOTS; slot++) {
            var stack = canonicalBag.getItem(slot);
            // A null or miscounted stack rejects the whole plan.
            if (stack == null
                    || !stack.isEmpty() && (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize()))
                return Optional.empty();
            before.add(stack.copy());
            // The limit is the smallest of 64, the item's own stack size and the container's cap
            // for it, or 0 where the commodity may not be placed.
            limits[slot] = canonicalBag.canPlaceItem(slot, commodity)
                    ? Math.max(0, Math.min(64, Math.min(commodity.getMaxStackSize(),
                            canonicalBag.getMaxStackSize(commodity))))
                    : 0;
        }
        var after = distribute(before, commodity, side, quantity, limits);
        return after.map(stacks -> new MarketInventoryPlan(commodity, side, quantity, before, stacks, limits, null));
    }

    /**
     * Sums the counts of stacks with the same item and components as the commodity.
     */
    public int beforeCount() { return count(before, commodity); }
    public int afterCount() { return count(after, commodity); }
    public KingdomMarketLedger.Side side() { return side; }
    public int quantity() { return quantity; }
    public ItemStack commodity() { return commodity.copy(); }
    public boolean matchesBefore(Container bag) { return matches(bag, before); }
    public boolean matchesAfter(Container bag) { return matches(bag, after); }

    /**
     * Returns false without writing if the bag differs from before or, on a buy, a slot that would
     * change cannot take its new stack.
     */
    public boolean apply(Container bag) {
        if (!matchesBefore(bag)) return false;
        for (int slot = 0; slot < SLOTS; slot++) {
            var next = after.get(slot);
            // Sells only shrink stacks, so placement is checked only for buys.
            if (side == KingdomMarketLedger.Side.BUY && !ItemStack.matches(before.get(slot), next)
                    && (!bag.canPlaceItem(slot, next) || next.getCount() > bag.getMaxStackSize(next)))
                return false;
        }
        // Unchanged slots are not rewritten.
        for (int slot = 0; slot < SLOTS; slot++)
            if (!ItemStack.matches(before.get(slot), after.get(slot)))
                bag.setItem(slot, after.get(slot).copy());
        bag.setChanged();
        // True only if the bag matches after exactly once written.
        return matchesAfter(bag);
    }

    public CompoundTag toNbt(HolderLookup.Provider registries) {
        // Loaded plans are written back exactly as read.
        if (retained != null) return retained.copy();
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        var tag = new CompoundTag();
        // Schema 1 is the only version fromNbt accepts.
        tag.putInt("schema", 1);
        tag.putString("side", side.name());
        tag.putInt("quantity", quantity);
        tag.put("commodity", ItemStack.CODEC.encodeStart(ops, commodity).getOrThrow());
        var b = new ListTag();
        var a = new ListTag();
        var capacity = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            b.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, before.get(slot)).getOrThrow());
            a.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, after.get(slot)).getOrThrow());
            capacity.add(IntTag.valueOf(limits[slot]));
        }
        tag.put("before", b);
        tag.put("after", a);
        tag.put("limits", capacity);
        return tag;
    }

    public static Optional<MarketInventoryPlan> fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        // Types are checked first because getIntOr would otherwise fall back to its default for a
        // missing or mistyped entry.
        if (tag == null || registries == null || !(tag.get("schema") instanceof IntTag)
                || tag.getIntOr("schema", -1) != 1 || !(tag.get("quantity") instanceof IntTag)) return Optional.empty();
        try {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
            var commodity = ItemStack.CODEC.parse(ops, tag.get("commodity")).getOrThrow();
            // An unknown side name makes valueOf throw, which the catch turns into empty.
            var side = KingdomMarketLedger.Side.valueOf(tag.getStringOr("side", ""));
            int quantity = tag.getIntOr("quantity", 0);
            if (!plain(commodity) || quantity < 1 || quantity > 128) return Optional.empty();
            var before = decode(tag, "before", registries);
            var after = decode(tag, "after", registries);
            if (!(tag.get("limits") instanceof ListTag limitTag) || limitTag.size() != SLOTS) return Optional.empty();
            var limits = new int[SLOTS];
            for (int slot = 0; slot < SLOTS; slot++) {
                // Limits are checked against the commodity alone, since no container is available
                // here.
                if (!(limitTag.get(slot) instanceof IntTag limit) || limit.intValue() < 0
                        || limit.intValue() > Math.min(64, commodity.getMaxStackSize()))
                    return Optional.empty();
                limits[slot] = limit.intValue();
            }
            // The saved after must equal what distribute computes from the saved before, so an
            // inconsistent save is rejected.
            var expected = distribute(before, commodity, side, quantity, limits);
            return expected.isEmpty() || !ItemStack.listMatches(expected.get(), after)
                    ? Optional.empty()
                    : Optional.of(new MarketInventoryPlan(commodity, side, quantity, before, after, limits, tag));
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    private static List<ItemStack> decode(CompoundTag tag, String key, HolderLookup.Provider registries) {
        if (!(tag.get(key) instanceof ListTag list) || list.size() != SLOTS)
            throw new IllegalArgumentException("Invalid inventory snapshot");
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        var result = new java.util.ArrayList<ItemStack>(SLOTS);
        for (var value : list) {
            // Each of the 36 entries must be a compound; empty slots decode through
            // OPTIONAL_CODEC.
            if (!(value instanceof CompoundTag)) throw new IllegalArgumentException("Invalid stack row");
            var stack = ItemStack.OPTIONAL_CODEC.parse(ops, value).getOrThrow();
            if (!stack.isEmpty() && (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize()))
                throw new IllegalArgumentException("Oversized saved stack");
            result.add(stack);
        }
        return result;
    }

    /**
     * Computes the after slots without touching before; empty if the full quantity cannot be
     * removed or placed.
     */
    private static Optional<List<ItemStack>> distribute(List<ItemStack> before, ItemStack commodity,
            KingdomMarketLedger.Side side, int quantity, int[] limits) {
        var after = copy(before);
        int remaining = quantity;
        if (side == KingdomMarketLedger.Side.SELL) {
            // A sell takes from matching stacks in slot order and clears emptied slots.
            for (int slot = 0; slot < SLOTS && remaining > 0; slot++) {
                var stack = after.get(slot);
                if (same(stack, commodity)) {
                    int take = Math.min(remaining, stack.getCount());
                    stack.shrink(take);
                    remaining -= take;
                    if (stack.isEmpty()) after.set(slot, ItemStack.EMPTY);
                }
            }
        } else {
            // A buy first tops up matching stacks, then fills empty slots, each up to its limit.
            // Example: buying 70 with 60 in slot 0, slots 1 and 2 empty and all limits 64 gives
            // slot 0 4, slot 1 64 and slot 2 2.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < SLOTS && remaining > 0; slot++) {
                    var stack = after.get(slot);
                    if (pass == 0 ? same(stack, commodity) : stack.isEmpty()) {
                        int old = stack.isEmpty() ? 0 : stack.getCount();
                        int add = Math.min(remaining, Math.max(0, limits[slot] - old));
                        if (add > 0) {
                            // A fresh copy of the commodity replaces the slot, so the new stack's
                            // components come from the commodity.
                            after.set(slot, commodity.copyWithCount(old + add));
                            remaining -= add;
                        }
                    }
                }
            }
        }
        return remaining == 0 ? Optional.of(after) : Optional.empty();
    }

    private static boolean plain(ItemStack stack) {
        // Plain means a count of 1, a minecraft item and no components beyond the item's defaults.
        return stack != null && !stack.isEmpty() && stack.getCount() == 1
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft")
                && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
    }

    private static boolean same(ItemStack stack, ItemStack commodity) {
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, commodity);
    }

    private static int count(List<ItemStack> stacks, ItemStack commodity) {
        return stacks.stream().filter(stack -> same(stack, commodity)).mapToInt(ItemStack::getCount).sum();
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        // Returns a mutable list of copies so distribute can replace slots.
        return new java.util.ArrayList<>(stacks.stream().map(ItemStack::copy).toList());
    }

    private static boolean matches(Container bag, List<ItemStack> snapshot) {
        if (bag == null || bag.getContainerSize() < SLOTS) return false;
        for (int slot = 0; slot < SLOTS; slot++)
            if (!ItemStack.matches(bag.getItem(slot), snapshot.get(slot))) return false;
        return true;
    }
}
