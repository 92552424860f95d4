// Stand-in for the game's save reader (net.minecraft.world.level.storage.ValueInput): named values out of one save record.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    String getStringOr(String key, String fallback);
}
