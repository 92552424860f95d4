// Host stand-in for Fabric's attachment storage: values per target, persistent ones saved under "fabric:attachments/<id>".
package host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.DataResult;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Keeps attachment values per target in a weakly keyed map, so a target's values can go once
 * nothing else holds the target; each value is stored under its type's identifier, and register
 * rejects a second type with the same id. save encodes only registered persistent types into one
 * compound and skips any that fail to encode. load first clears the target, then restores the
 * values it can parse. copyOnDeath copies the copyOnDeath values onto another target.
 */
public final class Attachments {
    /** The key of the saved attachments in a target's save record. */
    public static final String KEY = "fabric:attachments";

    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<AttachmentTarget, Map<Identifier, Object>> VALUES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Attachments() {}

    public static void register(AttachmentType<?> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " is already registered");
        }
    }

    @SuppressWarnings("unchecked")
    public static <A> A get(AttachmentTarget target, AttachmentType<A> type) {
        Map<Identifier, Object> values = VALUES.get(target);
        return values == null ? null : (A) values.get(type.identifier());
    }

    @SuppressWarnings("unchecked")
    public static <A> A set(AttachmentTarget target, AttachmentType<A> type, A value) {
        if (value == null) {
            Map<Identifier, Object> values = VALUES.get(target);
            return values == null ? null : (A) values.remove(type.identifier());
        }
        return (A) VALUES.computeIfAbsent(target, ignored -> new LinkedHashMap<>()).put(type.identifier(), value);
    }

    /** Writes the persistent attachments as one compound keyed by id; nothing when there are none. */
    public static void save(AttachmentTarget target, ValueOutput output, HolderLookup.Provider registries) {
        Map<Identifier, Object> values = VALUES.get(target);
        if (values == null) {
            return;
        }
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<Identifier, Object> entry : values.entrySet()) {
            AttachmentType<?> type = TYPES.get(entry.getKey());
            if (type != null && type.isPersistent()) {
                encode(type, entry.getValue(), ops).result().ifPresent(tag -> saved.put(entry.getKey().toString(), tag));
            }
        }
        if (!saved.isEmpty()) {
            output.store(KEY, CompoundTag.CODEC, saved);
        }
    }

    @SuppressWarnings("unchecked")
    private static <A> DataResult<Tag> encode(AttachmentType<A> type, Object value, RegistryOps<Tag> ops) {
        return type.persistenceCodec().encodeStart(ops, (A) value);
    }

    /** Replaces the target's attachments with the persistent ones saved in the record; unknown ids are dropped. */
    public static void load(AttachmentTarget target, ValueInput input, HolderLookup.Provider registries) {
        VALUES.remove(target);
        CompoundTag saved = input.read(KEY, CompoundTag.CODEC).orElse(null);
        if (saved == null) {
            return;
        }
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        for (String key : saved.keySet()) {
            AttachmentType<?> type = TYPES.get(Identifier.tryParse(key));
            if (type != null && type.isPersistent()) {
                type.persistenceCodec().parse(ops, saved.get(key)).result()
                        .ifPresent(value -> VALUES.computeIfAbsent(target, ignored -> new LinkedHashMap<>())
                                .put(type.identifier(), value));
            }
        }
    }

    /** What a respawned player keeps: the attachments marked copyOnDeath. */
    public static void copyOnDeath(AttachmentTarget from, AttachmentTarget to) {
        Map<Identifier, Object> values = VALUES.get(from);
        if (values == null) {
            return;
        }
        for (Map.Entry<Identifier, Object> entry : values.entrySet()) {
            AttachmentType<?> type = TYPES.get(entry.getKey());
            if (type != null && type.copyOnDeath()) {
                VALUES.computeIfAbsent(to, ignored -> new LinkedHashMap<>()).put(entry.getKey(), entry.getValue());
            }
        }
    }
}
