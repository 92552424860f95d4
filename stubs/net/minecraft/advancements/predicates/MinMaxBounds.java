// Stand-in for the game's numeric range predicate (net.minecraft.advancements.predicates.MinMaxBounds): int ranges as a number or {min, max}.
package net.minecraft.advancements.predicates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * An inclusive int range whose codec writes a one-value range as a bare number and any other range
 * as a map of its present ends, and reads either form back.
 */
public interface MinMaxBounds {
    /** An inclusive int range; an absent end is open. */
    record Ints(Optional<Integer> min, Optional<Integer> max) implements MinMaxBounds {
        public static final Codec<Ints> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ints value) {
                if (value.min.isPresent() && value.min.equals(value.max)) {
                    return DataResult.success(ops.createInt(value.min.get()));
                }
                Map<T, T> map = new LinkedHashMap<>();
                value.min.ifPresent(v -> map.put(ops.createString("min"), ops.createInt(v)));
                value.max.ifPresent(v -> map.put(ops.createString("max"), ops.createInt(v)));
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <T> DataResult<Ints> parse(DynamicOps<T> ops, T input) {
                Optional<Number> exact = ops.getNumberValue(input).result();
                if (exact.isPresent()) {
                    return DataResult.success(exactly(exact.get().intValue()));
                }
                if (ops.getMapValues(input).isError()) {
                    return DataResult.error(() -> "Not a range: " + input);
                }
                Optional<Integer> min = ops.get(input, "min").flatMap(ops::getNumberValue).result().map(Number::intValue);
                Optional<Integer> max = ops.get(input, "max").flatMap(ops::getNumberValue).result().map(Number::intValue);
                return DataResult.success(new Ints(min, max));
            }
        };

        public static Ints exactly(int value) {
            return new Ints(Optional.of(value), Optional.of(value));
        }

        public boolean matches(int value) {
            return min.map(m -> m <= value).orElse(true) && max.map(m -> value <= m).orElse(true);
        }
    }
}
