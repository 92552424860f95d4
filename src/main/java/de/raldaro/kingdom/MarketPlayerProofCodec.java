/*
 * Exposes a passthrough NBT Tag codec that converts any input format to NBT and copies the tag in
 * both directions.
 */
package de.raldaro.kingdom;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class MarketPlayerProofCodec {
    private MarketPlayerProofCodec() {}

    public static final Codec<Tag> CODEC = Codec.PASSTHROUGH.xmap(
            value -> value.convert(NbtOps.INSTANCE).getValue().copy(),
            value -> new Dynamic<>(NbtOps.INSTANCE, value.copy()));
}
