// Stand-in for the game's custom payload (net.minecraft.network.protocol.common.custom.CustomPacketPayload) and its typed channel id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel of one payload class. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
