// Stand-in for the game's component patch (net.minecraft.core.component.DataComponentPatch): values set or removed over an item's prototype.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A map of "namespace:type" to the value, and "!namespace:type" to {} for a removal; values of unsaved types are left out. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                // A removal is written as "!id" before the transient check, so a removed type that
                // is never saved still shows up in the output; the game's codec leaves transient
                // types out of a saved patch whether they are set or removed.
                if (entry.getValue().isEmpty()) {
                    entries.put(ops.createString("!" + id), ops.createMap(Map.of()));
                    continue;
                }
                if (type.isTransient()) {
                    continue;
                }
                DataResult<T> value = encodeValue(ops, type, entry.getValue().get());
                if (value.isError()) {
                    return DataResult.error(() -> "Component " + id + ": " + value.errorMessage().orElse(""));
                }
                entries.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            if (entries.isError()) {
                return DataResult.error(() -> "Not a component map: " + input);
            }
            Builder builder = builder();
            for (Pair<T, T> entry : entries.getOrThrow().toList()) {
                String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                boolean removed = key.startsWith("!");
                Identifier id = Identifier.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                // Only a set entry of a transient type is refused here, so "!id" naming a type
                // that is never saved parses as a removal, where the game's codec rejects any key
                // that names a transient type.
                if (type == null || !removed && type.isTransient()) {
                    return DataResult.error(() -> "Unknown component " + key);
                }
                if (removed) {
                    builder.remove(type);
                    continue;
                }
                DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                if (value.isError()) {
                    return DataResult.error(() -> "Component " + key + ": " + value.errorMessage().orElse(""));
                }
                builder.values.put(type, Optional.of(value.getOrThrow()));
            }
            return DataResult.success(builder.build());
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> values;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Each changed type: a value when set, empty when removed. */
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return values.entrySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> values = new LinkedHashMap<>();

        private Builder() {}

        public <T> Builder set(DataComponentType<T> type, T value) {
            values.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            values.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return values.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }
    }
}
