// Stand-in for the game's container contents component (net.minecraft.world.item.component.ItemContainerContents): the slots of a shulker box or similar item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** A list of {"slot": index, "item": stack} for the filled slots, at most 256. */
    public static final Codec<ItemContainerContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemContainerContents contents) {
            List<T> slots = new ArrayList<>();
            for (int i = 0; i < contents.items.size(); i++) {
                ItemStack stack = contents.items.get(i);
                if (stack.isEmpty()) {
                    continue;
                }
                DataResult<T> item = ItemStack.CODEC.encodeStart(ops, stack);
                if (item.isError()) {
                    return item;
                }
                Map<T, T> slot = new LinkedHashMap<>();
                slot.put(ops.createString("slot"), ops.createInt(i));
                slot.put(ops.createString("item"), item.getOrThrow());
                slots.add(ops.createMap(slot));
            }
            return DataResult.success(ops.createList(slots.stream()));
        }

        @Override
        public <T> DataResult<ItemContainerContents> parse(DynamicOps<T> ops, T input) {
            var entries = ops.getStream(input);
            if (entries.isError()) {
                return DataResult.error(() -> "Not a slot list: " + input);
            }
            List<ItemStack> items = new ArrayList<>();
            for (T entry : entries.getOrThrow().toList()) {
                var slot = ops.get(entry, "slot").flatMap(ops::getNumberValue).map(Number::intValue);
                var item = ops.get(entry, "item").flatMap(value -> ItemStack.CODEC.parse(ops, value));
                if (slot.isError() || item.isError() || slot.getOrThrow() < 0 || slot.getOrThrow() >= MAX_SIZE) {
                    return DataResult.error(() -> "Invalid slot entry: " + entry);
                }
                while (items.size() <= slot.getOrThrow()) {
                    items.add(ItemStack.EMPTY);
                }
                items.set(slot.getOrThrow(), item.getOrThrow());
            }
            return DataResult.success(items.isEmpty() ? EMPTY : new ItemContainerContents(items));
        }
    };

    private static final int MAX_SIZE = 256;

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items.stream().map(ItemStack::copy).toList();
    }

    /** Contents holding these stacks, slot by slot. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        if (items.size() > MAX_SIZE) {
            throw new IllegalArgumentException("Too many slots: " + items.size());
        }
        return items.stream().allMatch(ItemStack::isEmpty) ? EMPTY : new ItemContainerContents(items);
    }

    /** Copies of every slot, empty ones included, in slot order. */
    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStack::copy);
    }

    /** New contents with these stacks, slot by slot. */
    public ItemContainerContents copyWithContents(Stream<ItemStack> stacks) {
        return fromItems(stacks.toList());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemContainerContents other && ItemStack.listMatches(trimmed(items), trimmed(other.items));
    }

    /** The slots up to the last filled one, so trailing empty slots do not count. */
    private static List<ItemStack> trimmed(List<ItemStack> items) {
        int end = items.size();
        while (end > 0 && items.get(end - 1).isEmpty()) {
            end--;
        }
        return items.subList(0, end);
    }

    @Override
    public int hashCode() {
        return trimmed(items).stream().mapToInt(stack -> stack.getItem().hashCode() * 31 + stack.getCount()).sum();
    }

    @Override
    public String toString() {
        return "ItemContainerContents" + items;
    }
}
