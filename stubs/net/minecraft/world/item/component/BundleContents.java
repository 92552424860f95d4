// Stand-in for the game's bundle contents component (net.minecraft.world.item.component.BundleContents): the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    /** A list of stacks. */
    public static final Codec<BundleContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BundleContents contents) {
            List<T> stacks = new ArrayList<>();
            for (ItemStack stack : contents.items) {
                DataResult<T> item = ItemStack.CODEC.encodeStart(ops, stack);
                if (item.isError()) {
                    return item;
                }
                stacks.add(item.getOrThrow());
            }
            return DataResult.success(ops.createList(stacks.stream()));
        }

        @Override
        public <T> DataResult<BundleContents> parse(DynamicOps<T> ops, T input) {
            var entries = ops.getStream(input);
            if (entries.isError()) {
                return DataResult.error(() -> "Not a stack list: " + input);
            }
            List<ItemStack> items = new ArrayList<>();
            for (T entry : entries.getOrThrow().toList()) {
                var stack = ItemStack.CODEC.parse(ops, entry);
                if (stack.isError()) {
                    return DataResult.error(() -> stack.errorMessage().orElse("Invalid stack"));
                }
                items.add(stack.getOrThrow());
            }
            return DataResult.success(items.isEmpty() ? EMPTY : new BundleContents(items));
        }
    };

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
    }

    /** Copies of the stacks in the bundle. */
    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStack::copy);
    }

    /** A bundle holding these stacks instead. */
    public BundleContents copyWithContents(Stream<ItemStack> stacks) {
        List<ItemStack> next = stacks.toList();
        return next.stream().allMatch(ItemStack::isEmpty) ? EMPTY : new BundleContents(next);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BundleContents other && ItemStack.listMatches(items, other.items);
    }

    @Override
    public int hashCode() {
        // Hashes only the item and count of each stack, unlike the game, which also hashes
        // components.
        return items.stream().mapToInt(stack -> stack.getItem().hashCode() * 31 + stack.getCount()).sum();
    }

    @Override
    public String toString() {
        return "BundleContents" + items;
    }
}
