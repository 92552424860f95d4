// Stand-in for Fabric's attachment type (net.fabricmc.fabric.api.attachment.v1.AttachmentType): id, persistence codec, copy on death.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

public interface AttachmentType<A> {
    Identifier identifier();

    /** Null when the attachment is not saved. */
    Codec<A> persistenceCodec();

    default boolean isPersistent() {
        return persistenceCodec() != null;
    }

    boolean copyOnDeath();
}
