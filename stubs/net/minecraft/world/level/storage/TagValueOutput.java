// Stand-in for the game's NBT save writer (net.minecraft.world.level.storage.TagValueOutput): values encoded with registry-aware NBT ops.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/**
 * Flat writes only: the game's writer also creates nested records and lists of them.
 */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final RegistryOps<Tag> ops;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter problems, RegistryOps<Tag> ops, CompoundTag output) {
        this.problems = problems;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider registries) {
        return new TagValueOutput(problems, RegistryOps.create(NbtOps.INSTANCE, registries), new CompoundTag());
    }

    /** A value that fails to encode is left out and reported. */
    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> result = codec.encodeStart(ops, value);
        if (result.isSuccess()) {
            output.put(key, result.getOrThrow());
        } else {
            String message = result.errorMessage().orElse("unknown error");
            problems.report(() -> "Failed to encode value '" + value + "' to field '" + key + "': " + message);
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        output.putBoolean(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    @Override
    public void putString(String key, String value) {
        output.putString(key, value);
    }

    public CompoundTag buildResult() {
        return output;
    }
}
