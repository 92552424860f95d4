// Stand-in for Fabric's attachment registry (net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry): creates attachment types through a builder.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    /** Creates and registers a type; an id may be registered once. */
    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> configure) {
        Builder<A> builder = new Builder<>();
        configure.accept(builder);
        AttachmentType<A> type = new Type<>(id, builder.codec, builder.copyOnDeath);
        host.Attachments.register(type);
        return type;
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;

        private Builder() {}

        /** Saved with its target under "fabric:attachments". */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        /** Kept by a player across death and respawn. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }
    }

    private record Type<A>(Identifier identifier, Codec<A> persistenceCodec, boolean copyOnDeath)
            implements AttachmentType<A> {
    }
}
