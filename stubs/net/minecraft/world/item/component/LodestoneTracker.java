// Stand-in for the game's compass target component (net.minecraft.world.item.component.LodestoneTracker): a place and whether a lodestone must be there.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * This stub writes the target position as one packed long, unlike the game, whose GlobalPos codec
 * writes it as an [x, y, z] int array.
 */
public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
    /** {target: {dimension, pos: packed long}, tracked}; no target key when there is none. */
    public static final Codec<LodestoneTracker> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LodestoneTracker tracker) {
            Map<T, T> fields = new LinkedHashMap<>();
            tracker.target.ifPresent(target -> fields.put(ops.createString("target"), ops.createMap(Map.of(
                    ops.createString("dimension"), ops.createString(target.dimension().identifier().toString()),
                    ops.createString("pos"), ops.createLong(target.pos().asLong())))));
            fields.put(ops.createString("tracked"), ops.createBoolean(tracker.tracked));
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<LodestoneTracker> parse(DynamicOps<T> ops, T input) {
            boolean tracked = ops.get(input, "tracked").flatMap(ops::getBooleanValue).result().orElse(true);
            DataResult<T> target = ops.get(input, "target");
            if (target.isError()) return DataResult.success(new LodestoneTracker(Optional.empty(), tracked));
            DataResult<String> dimension = target.flatMap(value -> ops.get(value, "dimension")).flatMap(ops::getStringValue);
            DataResult<Number> pos = target.flatMap(value -> ops.get(value, "pos")).flatMap(ops::getNumberValue);
            if (dimension.isError() || pos.isError()) return DataResult.error(() -> "Invalid lodestone target " + input);
            return DataResult.success(new LodestoneTracker(Optional.of(GlobalPos.of(
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension.getOrThrow())),
                    BlockPos.of(pos.getOrThrow().longValue()))), tracked));
        }
    };
}
