/*
 * Defines the three packets of the world quest settings screen and their wire formats. Open
 * carries no data and Save carries the player's choices; QuestNetworking receives both on the
 * server. View carries the screen's state, including a status code. View and Save share
 * readSettings and writeSettings, so the settings block has one layout in both.
 */
package de.raldaro.network;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom packets for the world quest settings screen. */
public final class QuestSetupPayloads {
    private QuestSetupPayloads() {
    }

    /**
     * T is inferred from the field that receives the result. For example, id("setup_open") gives
     * the identifier village-quest:setup_open, and each path must differ for the IDs to be
     * distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path){
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest", path));
    }

    /**
     * The read order must mirror writeSettings exactly: boolean, profile enum, boolean, caravan
     * enum. The enums travel as their ordinals, so both sides need the same constant order.
     */
    private static WorldQuestSettings readSettings(RegistryFriendlyByteBuf buf) {
        return new WorldQuestSettings(buf.readBoolean(), buf.readEnum(VillageQuestServerConfig.AdventureProfile.class),
                buf.readBoolean(), buf.readEnum(VillageQuestServerConfig.CaravanVisualMode.class));
    }

    private static void writeSettings(RegistryFriendlyByteBuf buf, WorldQuestSettings settings) {
        buf.writeBoolean(settings.minecraftCalendar());
        buf.writeEnum(settings.profile());
        buf.writeBoolean(settings.storyCooldown());
        buf.writeEnum(settings.caravans());
    }

    public record Open() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> ID = id("setup_open");
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC =
                StreamCodec.of((buf, value) -> {}, buf -> new Open());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record View(
            UUID session,
            boolean firstRun,
            boolean editable,
            WorldQuestSettings settings,
            boolean tracker,
            boolean minimap,
            int status
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> ID = id("setup_view");
        /**
         * Java evaluates constructor arguments left to right, so the decoder's reads happen in the
         * same order the encoder writes. The status is a VarInt, so values 0 to 127 take one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeUUID(value.session);
            buf.writeBoolean(value.firstRun);
            buf.writeBoolean(value.editable);
            writeSettings(buf, value.settings);
            buf.writeBoolean(value.tracker);
            buf.writeBoolean(value.minimap);
            buf.writeVarInt(value.status);
        }, buf -> new View(buf.readUUID(), buf.readBoolean(), buf.readBoolean(), readSettings(buf),
                buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record Save(
            UUID session,
            boolean save,
            boolean changeWorld,
            WorldQuestSettings settings,
            boolean tracker,
            boolean minimap
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Save> ID = id("setup_save");
        /**
         * Save uses the same layout as View up to the minimap flag, with save and changeWorld in
         * place of firstRun and editable, and it has no status field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeUUID(value.session);
            buf.writeBoolean(value.save);
            buf.writeBoolean(value.changeWorld);
            writeSettings(buf, value.settings);
            buf.writeBoolean(value.tracker);
            buf.writeBoolean(value.minimap);
        }, buf -> new Save(buf.readUUID(), buf.readBoolean(), buf.readBoolean(), readSettings(buf),
                buf.readBoolean(), buf.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
