// Stand-in for the game's NBT save reader (net.minecraft.world.level.storage.TagValueInput): values decoded with registry-aware NBT ops.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/**
 * Flat reads only: the game's reader also opens nested records and lists of them.
 */
public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final RegistryOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, RegistryOps<Tag> ops, CompoundTag input) {
        this.problems = problems;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider registries, CompoundTag input) {
        return new TagValueInput(problems, RegistryOps.create(NbtOps.INSTANCE, registries), input);
    }

    /** Empty when the key is missing; a value that fails to decode is reported and read as missing. */
    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        DataResult<T> result = codec.parse(ops, tag);
        if (result.isError()) {
            String message = result.errorMessage().orElse("unknown error");
            problems.report(() -> "Failed to decode value '" + tag + "' from field '" + key + "': " + message);
        }
        return result.result();
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }
}
