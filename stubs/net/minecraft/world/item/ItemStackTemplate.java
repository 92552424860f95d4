// Stand-in for the game's item stack template (net.minecraft.world.item.ItemStackTemplate): an item, a count and component changes, as recipes name results.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;

public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    /** {"id": item, "count": n (1 when absent), "components": patch (when not empty)}. */
    public static final Codec<ItemStackTemplate> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStackTemplate template) {
            Map<T, T> entries = new LinkedHashMap<>();
            entries.put(ops.createString("id"), ops.createString(
                    BuiltInRegistries.ITEM.getKey(template.item().value()).toString()));
            entries.put(ops.createString("count"), ops.createInt(template.count()));
            if (!template.components().isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, template.components());
                if (components.isError()) {
                    return components;
                }
                entries.put(ops.createString("components"), components.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemStackTemplate> parse(DynamicOps<T> ops, T input) {
            return ItemStack.readFields(ops, input).map(fields -> new ItemStackTemplate(
                    BuiltInRegistries.ITEM.wrapAsHolder(fields.item()), fields.count(), fields.components()));
        }
    };

    public ItemStackTemplate {
        if (count < 1) {
            throw new IllegalArgumentException("Template count must be positive: " + count);
        }
    }

    public ItemStackTemplate(Item item) {
        this(BuiltInRegistries.ITEM.wrapAsHolder(item), 1, DataComponentPatch.EMPTY);
    }

    /** A new stack of this template. */
    public ItemStack create() {
        ItemStack stack = new ItemStack(item.value(), count);
        stack.applyComponents(components);
        return stack;
    }
}
