/*
 * Works out and applies a reset of one player's personal storage: the main inventory, the ender
 * chest, the four crafting-grid slots and the carried cursor stack. Image.capture takes a
 * deep-copied snapshot. plan runs one Scan over every stack to strip mod items, including items
 * nested in containers and bundles, and moves the contents of removed storage items into the first
 * 36 inventory slots. A Plan keeps the baseline and target images bound to an owner UUID, and it
 * writes the target only while the live inventory still equals the baseline. fromNbt rebuilds a
 * plan from its stored baseline and accepts it only if the recomputed target equals the stored
 * one.
 */
package de.raldaro.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class PersonalResetItems {

    private PersonalResetItems() {
    }

    /**
     * A stack counts as a mod item if its registry namespace matches, or if its custom data
     * carries one of the marker keys or a true wayfarersToken flag, or if either name is a
     * translatable key under the mod's item or quest prefixes. Empty stacks return false before
     * any component is read.
     */
    public static boolean isVq(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("village-quest"))
            return true;
        // Missing custom data falls back to the empty CustomData, so every contains check below is
        // false. copyTag works on a copy, so reading it leaves the stack unchanged.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.contains("village_quest_map") || root.contains("vq_archive_id") || root.contains("watchOwner")
                || root.getBooleanOr("wayfarersToken", false)) {
            return true;
        }
        // Both names are checked, so a vanilla item whose custom name uses a mod translation key
        // is also caught.
        return named(stack.get(DataComponents.ITEM_NAME))
                || named(stack.get(DataComponents.CUSTOM_NAME));
    }

    private static boolean named(@org.jspecify.annotations.Nullable Component name) {
        // Only translatable names are inspected; literal text or other content types never count.
        if (name == null || !(name.getContents() instanceof TranslatableContents text)) return false;
        String key = text.getKey();
        return key.startsWith("item.village-quest.")
                || key.startsWith("quest.village-quest.");
    }

    /**
     * Removes mod items from nested storage; contents of removed storage items are collected in
     * {@code rescued}. Node count and nesting depth are bounded.
     */
    private static final class Scan {
        /**
         * One counter for every clean call made through this Scan, empty slots included. Because
         * plan uses a single Scan, the 4096 limit covers inventory, ender chest, crafting grid and
         * cursor together, not each item tree on its own.
         */
        private int nodes;
        /**
         * Receives contents of removed mod storage items after their own nested contents were
         * cleaned. plan later merges them into the main inventory.
         */
        private final List<ItemStack> rescued = new ArrayList<>();

        /**
         * Cleans children before deciding on the parent, so nested mod items are already removed
         * or rescued when the parent is judged. For example, a vanilla shulker box holding a mod
         * item comes back as a copy with that slot empty, while a mod bag holding a diamond
         * returns EMPTY and puts the diamond in rescued.
         */
        private ItemStack clean(ItemStack input, int depth) {
            // Counts the call before the empty check, so empty slots use up budget too. Top-level
            // stacks start at depth 0, so a 33rd nesting level throws.
            if (++nodes > 4096 || depth > 32) {
                throw new IllegalStateException("Portable storage exceeds safe scan size");
            }
            if (input.isEmpty()) return ItemStack.EMPTY;

            // Works on a copy, so the baseline image's stacks are never changed.
            ItemStack out = input.copy();
            ItemContainerContents container = out.get(DataComponents.CONTAINER);
            if (container != null) {
                // Container contents are mapped slot by slot, so a removed child leaves an empty
                // slot and the other slots keep their positions.
                out.set(DataComponents.CONTAINER, container.copyWithContents(
                        container.itemCopies().map(stack -> clean(stack, depth + 1))));
            }
            BundleContents bundle = out.get(DataComponents.BUNDLE_CONTENTS);
            if (bundle != null) {
                // Bundles keep a list rather than fixed slots, so emptied entries are dropped
                // instead of kept.
                out.set(DataComponents.BUNDLE_CONTENTS, bundle.copyWithContents(bundle.itemCopies()
                        .map(stack -> clean(stack, depth + 1))
                        .filter(stack -> !stack.isEmpty())));
            }
            // Non-mod items are kept with their cleaned contents.
            if (!isVq(out)) return out;

            // Reads from the cleaned copy, so rescued items no longer contain mod items. Those mod
            // items' own contents were already rescued in the deeper calls.
            ItemContainerContents safeContainer = out.get(DataComponents.CONTAINER);
            if (safeContainer != null) {
                safeContainer.itemCopies().filter(stack -> !stack.isEmpty()).forEach(rescued::add);
            }
            BundleContents safeBundle = out.get(DataComponents.BUNDLE_CONTENTS);
            if (safeBundle != null) {
                safeBundle.itemCopies().filter(stack -> !stack.isEmpty()).forEach(rescued::add);
            }
            return ItemStack.EMPTY;
        }
    }

    /**
     * Holds a baseline and a target image for one owner. Every accessor hands out copies, so
     * callers cannot change the stored images.
     */
    public static final class Plan {
        private final UUID owner;
        private final Image before, after;

        private Plan(UUID owner, Image before, Image after) {
            this.owner = owner;
            this.before = before;
            this.after = after;
        }

        public List<ItemStack> inventory() {
            return copies(after.inventory);
        }

        public List<ItemStack> ender() {
            return copies(after.ender);
        }

        public List<ItemStack> crafting() {
            return copies(after.crafting);
        }

        public ItemStack cursor() {
            return after.cursor.copy();
        }

        /**
         * Image.capture throws IllegalStateException when another container is open or the
         * inventory has fewer than 36 slots, so this check can throw instead of returning false.
         */
        public boolean matchesBefore(ServerPlayer player) {
            return Objects.equals(owner, player.getUUID()) && before.matches(Image.capture(player));
        }

        public boolean matchesAfter(ServerPlayer player) {
            return Objects.equals(owner, player.getUUID()) && after.matches(Image.capture(player));
        }

        /**
         * fromNbt accepts only schema 1, so a change to this layout needs a new schema number
         * there as well.
         */
        public CompoundTag toNbt(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("schema", 1);
            tag.putString("owner", owner.toString());
            tag.put("before", before.toNbt(registries));
            tag.put("after", after.toNbt(registries));
            return tag;
        }

        /**
         * Checks the owner and baseline again right before writing. Because listMatches fails when
         * sizes differ, a passing check also means the target's slot counts equal the live ones.
         * Crafting slots use index i + 1 to match capture, which reads menu slots 1 to 4.
         * setChanged and broadcastChanges run last so the client receives the whole new state.
         */
        public void apply(ServerPlayer player) {
            if (!Objects.equals(owner, player.getUUID()) || !before.matches(Image.capture(player))) {
                throw new IllegalStateException("Personal inventory changed after preflight");
            }
            for (int i = 0; i < after.inventory.size(); i++) {
                player.getInventory().setItem(i, after.inventory.get(i).copy());
            }
            for (int i = 0; i < after.ender.size(); i++) {
                player.getEnderChestInventory().setItem(i, after.ender.get(i).copy());
            }
            for (int i = 0; i < 4; i++) {
                player.inventoryMenu.getSlot(i + 1).set(after.crafting.get(i).copy());
            }
            player.inventoryMenu.setCarried(after.cursor.copy());
            player.getInventory().setChanged();
            player.getEnderChestInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * Stream.toList returns an unmodifiable list of fresh copies.
     */
    private static List<ItemStack> copies(List<ItemStack> items) {
        return items.stream().map(ItemStack::copy).toList();
    }

    /**
     * Snapshot of personal storage. The compact constructor deep-copies every list and the cursor,
     * so later changes to live stacks or to the passed lists do not affect it.
     */
    private record Image(List<ItemStack> inventory, List<ItemStack> ender,
                         List<ItemStack> crafting, ItemStack cursor) {
        private Image {
            inventory = copies(inventory);
            ender = copies(ender);
            crafting = copies(crafting);
            cursor = cursor.copy();
        }

        /**
         * Compares item, count and components slot by slot, including the cursor.
         */
        boolean matches(Image other) {
            return ItemStack.listMatches(inventory, other.inventory)
                    && ItemStack.listMatches(ender, other.ender)
                    && ItemStack.listMatches(crafting, other.crafting)
                    && ItemStack.matches(cursor, other.cursor);
        }

        /**
         * RegistryOps lets registry-backed components encode against the provider. OPTIONAL_CODEC
         * also encodes empty stacks, so empty slots keep their positions. getOrThrow throws if
         * encoding fails.
         */
        CompoundTag toNbt(HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, provider);
            tag.put("inventory", encode(inventory, ops));
            tag.put("ender", encode(ender, ops));
            tag.put("crafting", encode(crafting, ops));
            tag.put("cursor", ItemStack.OPTIONAL_CODEC.encodeStart(ops, cursor).getOrThrow());
            return tag;
        }

        /**
         * Accepts 36 to 128 inventory entries, exactly 27 ender entries and exactly 4 crafting
         * entries, and requires a compound cursor. Any bad shape throws, which
         * PersonalResetItems.fromNbt catches.
         */
        static Image fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, provider);
            List<ItemStack> inventory = decode(tag, "inventory", 36, 128, ops);
            List<ItemStack> ender = decode(tag, "ender", 27, 27, ops);
            List<ItemStack> crafting = decode(tag, "crafting", 4, 4, ops);
            if (!(tag.get("cursor") instanceof CompoundTag)) {
                throw new IllegalArgumentException("Invalid cursor image");
            }
            ItemStack cursor = ItemStack.OPTIONAL_CODEC.parse(ops, tag.get("cursor")).getOrThrow();
            return new Image(inventory, ender, crafting, cursor);
        }

        private static ListTag encode(List<ItemStack> stacks, RegistryOps<Tag> ops) {
            ListTag list = new ListTag();
            for (ItemStack stack : stacks) {
                list.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).getOrThrow());
            }
            return list;
        }

        /**
         * Non-empty stacks must have a count from 1 up to their max stack size. For example, 65 of
         * a 64-stack item is rejected.
         */
        private static List<ItemStack> decode(CompoundTag tag, String key, int min, int max,
                                              RegistryOps<Tag> ops) {
            if (!(tag.get(key) instanceof ListTag list) || list.size() < min
                    || list.size() > max) {
                throw new IllegalArgumentException("Invalid storage image");
            }
            List<ItemStack> result = new ArrayList<>();
            for (Tag entry : list) {
                if (!(entry instanceof CompoundTag)) {
                    throw new IllegalArgumentException("Invalid stack image");
                }
                ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(ops, entry).getOrThrow();
                if (!stack.isEmpty() && (stack.getCount() < 1
                        || stack.getCount() > stack.getMaxStackSize())) {
                    throw new IllegalArgumentException("Invalid stack count");
                }
                result.add(stack);
            }
            return result;
        }

        /**
         * Refuses while any other menu is open, so the crafting grid and cursor read here belong
         * to the player's own inventory menu. The live stacks are copied by the Image constructor.
         */
        static Image capture(ServerPlayer player) {
            if (player.containerMenu != player.inventoryMenu) {
                throw new IllegalStateException("Close the open container first");
            }
            if (player.getInventory().getContainerSize() < 36) {
                throw new IllegalStateException("Unsupported inventory");
            }
            List<ItemStack> inventory = new ArrayList<>(), ender = new ArrayList<>();
            List<ItemStack> crafting = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                inventory.add(player.getInventory().getItem(i));
            }
            for (int i = 0; i < player.getEnderChestInventory().getContainerSize(); i++) {
                ender.add(player.getEnderChestInventory().getItem(i));
            }
            for (int i = 1; i <= 4; i++) {
                crafting.add(player.inventoryMenu.getSlot(i).getItem());
            }
            return new Image(inventory, ender, crafting, player.inventoryMenu.getCarried());
        }
    }

    public static Plan plan(ServerPlayer player) {
        return plan(player.getUUID(), Image.capture(player));
    }

    /**
     * First places crafting and cursor stacks into a simulated copy of the 36 main slots, using
     * addItem to merge into matching stacks and then fill empty slots. It throws before changing
     * the player if anything does not fit. It then captures again and writes only if nothing
     * changed meanwhile. Slots past 36 are not touched. Afterwards nativeStorageOnly holds.
     */
    static void normalizeTransient(ServerPlayer player) {
        Image image = Image.capture(player);
        SimpleContainer storage = new SimpleContainer(36);
        for (int i = 0; i < 36; i++) storage.setItem(i, image.inventory.get(i).copy());
        // image.crafting is unmodifiable, so it is copied into an ArrayList before the cursor is
        // appended.
        List<ItemStack> looseStacks = new ArrayList<>(image.crafting);
        looseStacks.add(image.cursor);
        for (ItemStack stack : looseStacks) {
            if (!storage.addItem(stack.copy()).isEmpty()) {
                throw new IllegalStateException("Make room for cursor and crafting contents");
            }
        }
        if (!image.matches(Image.capture(player))) {
            throw new IllegalStateException("Inventory changed during normalization");
        }
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, storage.getItem(i).copy());
        }
        for (int i = 1; i <= 4; i++) player.inventoryMenu.getSlot(i).set(ItemStack.EMPTY);
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * True only when the cursor and all four crafting slots are empty.
     */
    static boolean nativeStorageOnly(ServerPlayer player) {
        Image image = Image.capture(player);
        return image.cursor.isEmpty()
                && image.crafting.stream().allMatch(ItemStack::isEmpty);
    }

    /**
     * Returns empty instead of throwing for any malformed input, a missing provider, or a schema
     * that is not an IntTag equal to 1.
     */
    public static Optional<Plan> fromNbt(@org.jspecify.annotations.Nullable Tag raw,
                                         HolderLookup.@org.jspecify.annotations.Nullable Provider provider) {
        if (!(raw instanceof CompoundTag tag) || !(tag.get("schema") instanceof IntTag)
                || tag.getIntOr("schema", 0) != 1 || !(tag.get("before") instanceof CompoundTag before)
                || !(tag.get("after") instanceof CompoundTag after) || provider == null) {
            return Optional.empty();
        }
        try {
            // An owner string that does not parse as a UUID throws and ends up in the catch below.
            UUID owner = UUID.fromString(tag.getStringOr("owner", ""));
            if (owner.equals(new UUID(0L, 0L))) return Optional.empty();
            Image baseline = Image.fromNbt(before, provider);
            Image expected = Image.fromNbt(after, provider);
            // The target is recomputed from the stored baseline and not taken as stored. The
            // stored after image only confirms it, so a journal cannot carry a target the scan
            // would not produce.
            Plan plan = plan(owner, baseline);
            return plan.after.matches(expected) ? Optional.of(plan) : Optional.empty();
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Uses one Scan for every storage area, so they share the node limit. Rescued items go only
     * into the first 36 inventory slots; the ender chest, crafting grid and cursor keep their
     * cleaned stacks where they were.
     */
    private static Plan plan(UUID owner, Image baseline) {
        Scan scan = new Scan();
        List<ItemStack> inventory = new ArrayList<>(), ender = new ArrayList<>();
        List<ItemStack> crafting = new ArrayList<>();
        for (ItemStack stack : baseline.inventory) inventory.add(scan.clean(stack, 0));
        for (ItemStack stack : baseline.ender) ender.add(scan.clean(stack, 0));
        for (ItemStack stack : baseline.crafting) crafting.add(scan.clean(stack, 0));
        ItemStack cursor = scan.clean(baseline.cursor, 0);

        SimpleContainer storage = new SimpleContainer(36);
        // Slots past 36, if present, keep their cleaned stacks without merging. This container is
        // only a simulation of the main slots.
        for (int i = 0; i < 36; i++) storage.setItem(i, inventory.get(i).copy());
        for (ItemStack stack : scan.rescued) {
            // addItem returns the part that did not fit. Any leftover fails the whole plan rather
            // than dropping items.
            if (!storage.addItem(stack.copy()).isEmpty()) {
                throw new IllegalStateException("Make room for contents of VQ storage items");
            }
        }
        // Stacks are taken straight from the container; the Image constructor copies them.
        for (int i = 0; i < 36; i++) inventory.set(i, storage.getItem(i));
        return new Plan(owner, baseline,
                new Image(inventory, ender, crafting, cursor));
    }

    /**
     * Uses a fresh Scan and throws away its rescued list, so only the cleaned stack is returned.
     */
    static ItemStack cleanForTest(ItemStack input) {
        return new Scan().clean(input, 0);
    }
}
