// Stand-in for the game's attribute modifiers component (net.minecraft.world.item.component.ItemAttributeModifiers); only the empty one is saved.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Only an empty modifier list encodes or parses in this stub, and any entry gives an error; the
 * game's codec saves each attribute, modifier and slot group.
 */
public final class ItemAttributeModifiers {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    /** An empty list; modifiers an item's prototype gives are never in a stack's changes. */
    public static final Codec<ItemAttributeModifiers> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemAttributeModifiers value) {
            return value.entries.isEmpty() ? DataResult.success(ops.createList(Stream.empty()))
                    : DataResult.error(() -> "Attribute modifiers are not kept by the stand-in");
        }

        @Override
        public <T> DataResult<ItemAttributeModifiers> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(entries -> entries.findAny().isEmpty() ? DataResult.success(EMPTY)
                    : DataResult.error(() -> "Attribute modifiers are not kept by the stand-in"));
        }
    };

    private record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    private final List<Entry> entries;

    private ItemAttributeModifiers(List<Entry> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Each modifier that applies while the item is in the slot. */
    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry entry : entries) {
            if (entry.slot().test(slot)) action.accept(entry.attribute(), entry.modifier());
        }
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }
}
