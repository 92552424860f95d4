// Stand-in for Fabric's payload type registry (net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry): the codec of each channel, per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PayloadTypeRegistry<B> {
    /** Registers the codec of one channel; a channel may be registered once per direction. */
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec);

    /** Server to client. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return host.Channels.S2C;
    }

    /** Client to server. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return host.Channels.C2S;
    }
}
