// Stand-in for the game's save writer (net.minecraft.world.level.storage.ValueOutput): named values into one save record.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putString(String key, String value);
}
