// Stand-in for the game's attribute modifiers component (net.minecraft.world.item.component.ItemAttributeModifiers); the stand-in knows only the empty one.
package net.minecraft.world.item.component;

import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class ItemAttributeModifiers {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers();

    /** An empty list. */
    public static final Codec<ItemAttributeModifiers> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemAttributeModifiers value) {
            return DataResult.success(ops.createList(Stream.empty()));
        }

        @Override
        public <T> DataResult<ItemAttributeModifiers> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(entries -> entries.findAny().isEmpty() ? DataResult.success(EMPTY)
                    : DataResult.error(() -> "Attribute modifiers are not kept by the stand-in"));
        }
    };

    private ItemAttributeModifiers() {}
}
