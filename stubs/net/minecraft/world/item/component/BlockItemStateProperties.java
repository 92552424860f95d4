// Stand-in for the game's block state component (net.minecraft.world.item.component.BlockItemStateProperties): property values a placed block gets.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Never applies its values to a placed block; the game's sets them on the block state.
 */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    /** A map of property name to value. */
    public static final Codec<BlockItemStateProperties> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockItemStateProperties value) {
            Map<T, T> entries = new LinkedHashMap<>();
            value.properties().forEach((key, text) -> entries.put(ops.createString(key), ops.createString(text)));
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<BlockItemStateProperties> parse(DynamicOps<T> ops, T input) {
            var entries = ops.getMapValues(input);
            if (entries.isError()) {
                return DataResult.error(() -> "Not a property map: " + input);
            }
            Map<String, String> properties = new LinkedHashMap<>();
            for (Pair<T, T> entry : entries.getOrThrow().toList()) {
                var key = ops.getStringValue(entry.getFirst());
                var text = ops.getStringValue(entry.getSecond());
                if (key.isError() || text.isError()) {
                    return DataResult.error(() -> "Invalid property in " + input);
                }
                properties.put(key.getOrThrow(), text.getOrThrow());
            }
            return DataResult.success(properties.isEmpty() ? EMPTY : new BlockItemStateProperties(properties));
        }
    };

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }
}
