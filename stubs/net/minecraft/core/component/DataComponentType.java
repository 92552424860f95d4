// Stand-in for the game's data component type (net.minecraft.core.component.DataComponentType): a registered key with the codec that saves its values.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    /** {@code codec} is null for a type that is never saved. */
    public DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** The codec that saves values of this type, or null when they are not saved. */
    public Codec<T> codec() {
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        // An unregistered type prints null here, where the game prints [unregistered].
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
