// Stand-in for the game's lore component (net.minecraft.world.item.component.ItemLore): tooltip lines under the name.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * Any number of lines is accepted here, unlike the game, whose lore codec rejects more than 256
 * lines.
 */
public record ItemLore(List<Component> lines) {
    /** A list of text components. */
    public static final Codec<ItemLore> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemLore lore) {
            List<T> lines = new ArrayList<>();
            for (Component line : lore.lines) {
                DataResult<T> encoded = ComponentSerialization.CODEC.encodeStart(ops, line);
                if (encoded.isError()) return encoded;
                lines.add(encoded.getOrThrow());
            }
            return DataResult.success(ops.createList(lines.stream()));
        }

        @Override
        public <T> DataResult<ItemLore> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(entries -> {
                List<Component> lines = new ArrayList<>();
                for (T entry : entries.toList()) {
                    DataResult<Component> line = ComponentSerialization.CODEC.parse(ops, entry);
                    if (line.isError()) return DataResult.error(() -> "Invalid lore line " + entry);
                    lines.add(line.getOrThrow());
                }
                return DataResult.success(new ItemLore(lines));
            });
        }
    };

    public ItemLore {
        lines = List.copyOf(lines);
    }
}
