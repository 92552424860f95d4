// Host stand-in for Fabric's networking registries: payload codecs per direction and the receivers on each side.
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Channels {
    /** Server to client codecs. */
    public static final Direction S2C = new Direction("clientbound");
    /** Client to server codecs. */
    public static final Direction C2S = new Direction("serverbound");
    /** Global receivers registered through ServerPlayNetworking. */
    public static final Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    /** The mod client's receivers, registered through ClientPlayNetworking. */
    public static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private Channels() {}

    /** The codecs of one direction. */
    public static final class Direction implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
        private final String name;
        private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

        private Direction(String name) {
            this.name = name;
        }

        @Override
        public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            if (codecs.putIfAbsent(id.id(), codec) != null) {
                throw new IllegalArgumentException("Packet type " + id.id() + " is already registered as " + name);
            }
        }

        /** Receivers may only be registered for a channel whose codec is registered (Fabric checks the same). */
        public void requireRegistered(Identifier channel) {
            if (!codecs.containsKey(channel)) {
                throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                        + channel + "\" for " + name);
            }
        }

        /**
         * What the other side reads: the payload written to a buffer with its channel's codec and read back
         * from it. A payload with no codec, or a codec that leaves bytes unread, fails like a real connection.
         */
        @SuppressWarnings("unchecked")
        public CustomPacketPayload carry(CustomPacketPayload payload, RegistryAccess registries) {
            Identifier channel = payload.type().id();
            StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(channel);
            if (codec == null) {
                throw new IllegalArgumentException("Payload " + channel + " is not registered as " + name);
            }
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
            codec.encode(buffer, payload);
            CustomPacketPayload read = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + channel + " left " + buffer.readableBytes() + " bytes unread");
            }
            return read;
        }
    }
}
