// Stand-in for the game's transmute recipe result (net.minecraft.world.item.crafting.TransmuteResult): a fixed item or the input's item, a count and component changes.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** An absent item means the result keeps the input's item. */
public record TransmuteResult(Optional<Holder<Item>> item, int count, DataComponentPatch components) {
    /** {"id": item (absent to keep the input's), "count": n (1 when absent), "components": patch (when not empty)}. */
    public static final Codec<TransmuteResult> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, TransmuteResult result) {
            Map<T, T> entries = new LinkedHashMap<>();
            result.item().ifPresent(holder -> entries.put(ops.createString("id"),
                    ops.createString(BuiltInRegistries.ITEM.getKey(holder.value()).toString())));
            if (result.count() != 1) {
                entries.put(ops.createString("count"), ops.createInt(result.count()));
            }
            if (!result.components().isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, result.components());
                if (components.isError()) {
                    return components;
                }
                entries.put(ops.createString("components"), components.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<TransmuteResult> parse(DynamicOps<T> ops, T input) {
            Optional<Holder<Item>> item = Optional.empty();
            var id = ops.get(input, "id");
            if (id.isSuccess()) {
                Identifier parsed = ops.getStringValue(id.getOrThrow()).result().map(Identifier::tryParse).orElse(null);
                var holder = parsed == null ? null : BuiltInRegistries.ITEM.get(parsed).orElse(null);
                if (holder == null) {
                    return DataResult.error(() -> "Unknown result item in " + input);
                }
                item = Optional.of(holder);
            }
            // Any number is truncated to an int and kept, zero or negative included; the game's
            // codec allows only 1 to 99.
            int count = ops.get(input, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
            DataComponentPatch components = DataComponentPatch.EMPTY;
            var patch = ops.get(input, "components");
            if (patch.isSuccess()) {
                var parsed = DataComponentPatch.CODEC.parse(ops, patch.getOrThrow());
                if (parsed.isError()) {
                    return DataResult.error(() -> parsed.errorMessage().orElse("Invalid components"));
                }
                components = parsed.getOrThrow();
            }
            return DataResult.success(new TransmuteResult(item, count, components));
        }
    };

    /** The result made from an input of that item, with its own count. */
    public ItemStackTemplate resolve(Holder<Item> input) {
        return resolve(input, count);
    }

    /** The result made from an input of that item, with the given count. */
    public ItemStackTemplate resolve(Holder<Item> input, int resultCount) {
        return new ItemStackTemplate(item.orElse(input), resultCount, components);
    }
}
