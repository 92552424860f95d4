// Stand-in for the game's potion component (net.minecraft.world.item.alchemy.PotionContents): which registered potion.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Holds only the potion, unlike the game's component, which also has a custom color, custom
 * effects and a custom name.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    /** The potion's id, e.g. "minecraft:strong_healing" (an empty map for none). */
    public static final Codec<PotionContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PotionContents contents) {
            if (contents.potion.isEmpty()) return DataResult.success(ops.createMap(java.util.Map.of()));
            return contents.potion.get().unwrapKey()
                    .map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered potion"));
        }

        @Override
        public <T> DataResult<PotionContents> parse(DynamicOps<T> ops, T input) {
            if (ops.getStringValue(input).isError()) return DataResult.success(new PotionContents(Optional.empty()));
            return ops.getStringValue(input).flatMap(id -> BuiltInRegistries.POTION.get(Identifier.parse(id))
                    .<DataResult<PotionContents>>map(holder -> DataResult.success(new PotionContents(holder)))
                    .orElseGet(() -> DataResult.error(() -> "Unknown potion " + id)));
        }
    };

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }
}
