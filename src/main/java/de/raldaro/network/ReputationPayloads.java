/*
 * Serializes the reputation screens to and from network buffers. Each record has a StreamCodec
 * pair: the writer emits fields in a fixed order, and the reader must consume them in exactly that
 * order. ViewPayload and InteractionPayload share the standing block written by writeView and read
 * by readView. That block nests village keys (writeKey/readKey) and case records
 * (writeCase/readCase). OpenPayload, PagePayload and ActionPayload carry only a session, small
 * integers and UUIDs.
 */
package de.raldaro.network;

import de.raldaro.reputation.ReputationViewService;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The player's standing with villages, and the trust (reparation) screen's view and actions. */
public final class ReputationPayloads {
    /** All-zero UUID: no session, no case, no support offer. */
    public static final UUID NONE = new UUID(0L, 0L);

    private ReputationPayloads() {
    }

    /**
     * Builds a payload type under the "village-quest" namespace, so only the path tells the five
     * payload types here apart.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest", path));
    }

    /** One resettlement support offer for a village the player harmed. */
    public record SupportView(UUID id, VillageLifeState.VillageKey village, boolean offered, boolean accepted,
            boolean completed) {
    }

    /** The standing alone, for screens that show it beside their own content. */
    public record ViewPayload(ReputationViewService.View view) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ViewPayload> ID = id("reputation_view");
        /**
         * Delegates entirely to writeView, so this payload's bytes are the same standing block
         * that InteractionPayload embeds after its header fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewPayload> CODEC = StreamCodec.of(
                (b, v) -> writeView(b, v.view), b -> new ViewPayload(readView(b)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * The trust screen: its session, whether the amends and resettlement tabs are open, the
     * standing, the support offers and a status key ("" for none).
     */
    public record InteractionPayload(UUID session, boolean amends, boolean resettlement,
            ReputationViewService.View view, List<SupportView> support, String status)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<InteractionPayload> ID = id("reputation_interaction");
        /**
         * Wire order is session, the two tab flags, the view, the support list, then the status.
         * The decoder builds the record from constructor arguments, which Java evaluates left to
         * right, so the argument order is the read order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, InteractionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session);
            b.writeBoolean(v.amends);
            b.writeBoolean(v.resettlement);
            writeView(b, v.view);
            // Each support offer is a UUID, a village key and three flags. On decode this list is
            // read with the number 64 passed to readList.
            Payloads.writeList(b, v.support, (buf, offer) -> {
                buf.writeUUID(offer.id());
                writeKey(buf, offer.village());
                buf.writeBoolean(offer.offered());
                buf.writeBoolean(offer.accepted());
                buf.writeBoolean(offer.completed());
            });
            // The status string is bounded at 128 characters on both sides. The buffer's writeUtf
            // throws on a longer string, so the server must keep status keys within that length.
            b.writeUtf(v.status, 128);
        }, b -> new InteractionPayload(b.readUUID(), b.readBoolean(), b.readBoolean(), readView(b),
                Payloads.readList(b, 64, buf -> new SupportView(buf.readUUID(), readKey(buf), buf.readBoolean(),
                        buf.readBoolean(), buf.readBoolean())), b.readUtf(128)));

        public InteractionPayload {
            // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
            // list or a null element. Callers must therefore pass a non-null support list with no
            // null entries.
            support = List.copyOf(support);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Asks for the trust screen. */
    public record OpenPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> ID = id("reputation_open");
        /**
         * Nothing is written and a fresh instance is decoded, so the payload type alone carries
         * the request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (b, v) -> {}, b -> new OpenPayload());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Switches the trust screen of this session to a tab: 0 standing, 1 amends, 2 resettlement. */
    public record PagePayload(UUID session, int page) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PagePayload> ID = id("reputation_page");
        public static final StreamCodec<RegistryFriendlyByteBuf, PagePayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session);
            // The page number is sent as a VarInt, so 0, 1 and 2 each take one byte. The codec
            // does not check the range.
            b.writeVarInt(v.page);
        }, b -> new PagePayload(b.readUUID(), b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** An action of the trust screen on a case or support offer (NONE for none). */
    public record ActionPayload(UUID session, int action, UUID target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> ID = id("reputation_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session);
            b.writeVarInt(v.action);
            // Unlike the view's active case, the target has no presence flag. A UUID is always
            // written, so target must never be null.
            b.writeUUID(v.target);
        }, b -> new ActionPayload(b.readUUID(), b.readVarInt(), b.readUUID()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * The key is the dimension string (up to 128 characters), then the anchor X and Z. A negative
     * anchor such as -64 takes five bytes as a VarInt.
     */
    private static void writeKey(RegistryFriendlyByteBuf b, VillageLifeState.VillageKey key) {
        b.writeUtf(key.dimension(), 128);
        b.writeVarInt(key.anchorX());
        b.writeVarInt(key.anchorZ());
    }

    private static VillageLifeState.VillageKey readKey(RegistryFriendlyByteBuf b) {
        // Reads the three parts in the order writeKey writes them.
        return new VillageLifeState.VillageKey(b.readUtf(128), b.readVarInt(), b.readVarInt());
    }

    /** Fields in record order; the open case is optional and travels behind a presence flag. */
    private static void writeView(RegistryFriendlyByteBuf b, ReputationViewService.View view) {
        // Twelve scalars follow in record order, with revision as a VarLong. readView reads them
        // with the same types in the same sequence, and any mismatch shifts every later field.
        b.writeVarInt(view.schema());
        b.writeVarLong(view.revision());
        b.writeBoolean(view.enabled());
        b.writeBoolean(view.writable());
        b.writeVarInt(view.score());
        b.writeVarInt(view.guildScore());
        b.writeVarInt(view.rank());
        b.writeBoolean(view.trusted());
        b.writeBoolean(view.servicesOpen());
        b.writeVarInt(view.maxScore());
        b.writeVarInt(view.warnings());
        b.writeVarInt(view.page());
        // Each village entry is its key, its trust as a VarInt and its harmed flag.
        Payloads.writeList(b, view.villages(), (buf, village) -> {
            writeKey(buf, village.village());
            buf.writeVarInt(village.trust());
            buf.writeBoolean(village.harmed());
        });
        Payloads.writeList(b, view.history(), ReputationPayloads::writeCase);
        // A true flag is followed by the case; false writes nothing more. readView mirrors this
        // with its ternary and yields null for the active case.
        b.writeBoolean(view.active() != null);
        if (view.active() != null) writeCase(b, view.active());
    }

    private static ReputationViewService.View readView(RegistryFriendlyByteBuf b) {
        // The villages list is read with 256 passed to readList and the history list with 64.
        return new ReputationViewService.View(b.readVarInt(), b.readVarLong(), b.readBoolean(), b.readBoolean(),
                b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readVarInt(),
                b.readVarInt(), b.readVarInt(),
                Payloads.readList(b, 256, buf -> new ReputationViewService.VillageView(readKey(buf), buf.readVarInt(),
                        buf.readBoolean())),
                Payloads.readList(b, 64, ReputationPayloads::readCase),
                b.readBoolean() ? readCase(b) : null);
    }

    /**
     * The case is written as id, resolved, stage, ticks, paid and owed, then a list of aid entries
     * of four VarInts each. It is used both for the history entries and for the optional active
     * case.
     */
    private static void writeCase(RegistryFriendlyByteBuf b, ReputationViewService.CaseView value) {
        b.writeUUID(value.id());
        b.writeBoolean(value.resolved());
        b.writeVarInt(value.stage());
        b.writeVarInt(value.ticks());
        b.writeVarInt(value.paid());
        b.writeVarInt(value.owed());
        Payloads.writeList(b, value.aid(), (buf, aid) -> {
            buf.writeVarInt(aid.kind());
            buf.writeVarInt(aid.amount());
            buf.writeVarInt(aid.required());
            buf.writeVarInt(aid.reward());
        });
    }

    private static ReputationViewService.CaseView readCase(RegistryFriendlyByteBuf b) {
        // Reads the fields in writeCase's order; the aid list is read with 64 passed to readList.
        return new ReputationViewService.CaseView(b.readUUID(), b.readBoolean(), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), b.readVarInt(), Payloads.readList(b, 64, buf -> new ReputationViewService.AidView(
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())));
    }
}
