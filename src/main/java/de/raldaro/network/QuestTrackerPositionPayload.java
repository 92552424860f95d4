/*
 * Carries one boolean, right, for the quest tracker position under the identifier
 * village-quest:quest_tracker_position.
 */
package de.raldaro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record QuestTrackerPositionPayload(boolean right) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<QuestTrackerPositionPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest",
                    "quest_tracker_position"));
    /**
     * The codec writes and reads only that boolean, so the packet body is a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackerPositionPayload> CODEC =
            StreamCodec.of((buf, value) -> buf.writeBoolean(value.right()),
                    buf -> new QuestTrackerPositionPayload(buf.readBoolean()));
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}
