package de.raldaro.network;

import de.raldaro.shrine.VillageBondLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The village network's screens: notice board, notice journey, regional dispatch, wayshrine, caravan master. */
public final class VillageNetworkPayloads {
    private VillageNetworkPayloads() {
    }

    /**
     * Every payload type is registered under the "village-quest" namespace, so each path passed
     * here must be unique across the mod's payloads.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest", path));
    }

    // ---- notice board ----

    /**
     * Names the intro episode a board showed: the player's progress generation, the episode, the
     * village and the offer revision. An action is accepted only with the token that is current.
     */
    public record IntroToken(int generation, UUID episode, UUID village, int revision) {
        /**
         * The field order here (generation, episode, village, revision) must match read below.
         * Board payloads and board action payloads both embed the token this way.
         */
        static void write(RegistryFriendlyByteBuf b, IntroToken token) {
            b.writeVarInt(token.generation);
            b.writeUUID(token.episode);
            b.writeUUID(token.village);
            b.writeVarInt(token.revision);
        }

        static IntroToken read(RegistryFriendlyByteBuf b) {
            return new IntroToken(b.readVarInt(), b.readUUID(), b.readUUID(), b.readVarInt());
        }
    }

    /** The intro part of a board: its token, the active request's ordinal (-1 none), and whether a lost contact is being replaced. */
    public record IntroBoardData(IntroToken token, int active, boolean replacement, Component detail) {
    }

    /**
     * One request on a board: the request ordinal, the goods and how many are wanted and carried,
     * the reward (0 unpaid, -1 no delivery plan), the support it gives, whether it meets the
     * village's main need, and whether it can be delivered now.
     */
    public record NoticeBoardOfferData(int request, Component title, ItemStack icon, int target, int amount,
            long reward, int support, boolean primaryNeed, boolean ready) {
        /**
         * ItemStack is mutable, so the icon is copied. Later changes to the caller's stack cannot
         * reach the payload.
         */
        public NoticeBoardOfferData {
            icon = icon.copy();
        }
    }

    /** A notice board: where it stands, its village and the player's bond there, the intro part (if any) and the requests. */
    public record NoticeBoardPayload(BlockPos board, Component village, VillageBondLevel level,
            @Nullable IntroBoardData intro, List<NoticeBoardOfferData> offers) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticeBoardPayload> ID = id("notice_board");
        /** The intro part travels behind a presence flag. */
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticeBoardPayload> CODEC = StreamCodec.of((b, v) -> {
            // Writes follow the constructor's argument order, because the reader passes its reads
            // to it left to right.
            b.writeBlockPos(v.board);
            Payloads.writeComponent(b, v.village);
            // writeEnum sends the constant's ordinal. Both sides must therefore share the same
            // order of VillageBondLevel constants, and reordering them changes what an old value
            // means.
            b.writeEnum(v.level);
            // A null intro is sent as false with nothing after it. The reader reads token, active,
            // replacement and detail only when the flag is true.
            b.writeBoolean(v.intro != null);
            if (v.intro != null) {
                IntroToken.write(b, v.intro.token());
                b.writeVarInt(v.intro.active());
                b.writeBoolean(v.intro.replacement());
                Payloads.writeComponent(b, v.intro.detail());
            }
            // The reader takes offers back with a bound of 16.
            Payloads.writeList(b, v.offers, (buf, offer) -> {
                buf.writeVarInt(offer.request());
                Payloads.writeComponent(buf, offer.title());
                // The optional codec also accepts an empty stack, so an offer may have no icon.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, offer.icon());
                buf.writeVarInt(offer.target());
                buf.writeVarInt(offer.amount());
                // The reward is a long sent as a VarLong. The value -1 (no delivery plan) takes
                // ten bytes, while 0 takes one.
                buf.writeVarLong(offer.reward());
                buf.writeVarInt(offer.support());
                buf.writeBoolean(offer.primaryNeed());
                buf.writeBoolean(offer.ready());
            });
        }, b -> new NoticeBoardPayload(b.readBlockPos(), Payloads.readComponent(b), b.readEnum(VillageBondLevel.class),
                b.readBoolean() ? new IntroBoardData(IntroToken.read(b), b.readVarInt(), b.readBoolean(),
                        Payloads.readComponent(b)) : null,
                Payloads.readList(b, 16, buf -> new NoticeBoardOfferData(buf.readVarInt(), Payloads.readComponent(buf),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarLong(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()))));

        public NoticeBoardPayload {
            // The incoming position may be a mutable BlockPos, so an immutable one is stored.
            // List.copyOf requires a non-null offers list with no null elements.
            board = board.immutable();
            offers = List.copyOf(offers);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * An action on a board's request: 3 accept, 4 cancel, 5 deliver, 6 replace the lost contact.
     * Intro actions carry the board's token; others carry none.
     */
    public record NoticeBoardActionPayload(BlockPos board, @Nullable IntroToken token, int action, int requestId)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticeBoardActionPayload> ID = id("notice_board_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticeBoardActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.board);
            // The token is optional. When it is absent, only the false flag is written and the
            // reader yields null.
            b.writeBoolean(v.token != null);
            if (v.token != null) IntroToken.write(b, v.token);
            b.writeVarInt(v.action);
            b.writeVarInt(v.requestId);
        }, b -> new NoticeBoardActionPayload(b.readBlockPos(), b.readBoolean() ? IntroToken.read(b) : null,
                b.readVarInt(), b.readVarInt()));

        public NoticeBoardActionPayload {
            // Stores an immutable position, so a mutable BlockPos passed in cannot move the target
            // later.
            board = board.immutable();
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- notice journey ----

    /**
     * The notice journey at a board: its village, title and text, the stage that picks the main
     * button (NoticeJourneyLayout), and whether the requests button shows.
     */
    public record NoticeJourneyPayload(BlockPos board, Component village, Component title, List<Component> lines,
            int stage, boolean requests) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticeJourneyPayload> ID = id("notice_journey");
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticeJourneyPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.board);
            Payloads.writeComponent(b, v.village);
            Payloads.writeComponent(b, v.title);
            // The lines are read back with a bound of 64.
            Payloads.writeComponents(b, v.lines);
            b.writeVarInt(v.stage);
            b.writeBoolean(v.requests);
        }, b -> new NoticeJourneyPayload(b.readBlockPos(), Payloads.readComponent(b), Payloads.readComponent(b),
                Payloads.readComponents(b, 64), b.readVarInt(), b.readBoolean()));

        public NoticeJourneyPayload {
            // Stores an immutable position and an unmodifiable copy of the lines, which must be
            // non-null and hold no nulls.
            board = board.immutable();
            lines = List.copyOf(lines);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A notice journey button's action code (NoticeJourneyLayout) at this board. */
    public record NoticeJourneyActionPayload(BlockPos board, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticeJourneyActionPayload> ID = id("notice_journey_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticeJourneyActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.board);
            b.writeVarInt(v.action);
        }, b -> new NoticeJourneyActionPayload(b.readBlockPos(), b.readVarInt()));

        public NoticeJourneyActionPayload {
            board = board.immutable();
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- regional dispatch ----

    /** One delivery on offer: to which village, what and how much, the support it gives and the reward. */
    public record RegionalDispatchOfferData(int id, Component village, ItemStack item, int amount, int support,
            int reward) {
        /**
         * The item is copied so the payload does not share a mutable stack with its sender.
         */
        public RegionalDispatchOfferData {
            item = item.copy();
        }
    }

    /**
     * The regional dispatch desk: its session, the cargo capacity, the taken offer's id (0 none),
     * the texts, the carried cargo and its count, whether it can be delivered now and whether
     * a new offer may be taken, and the offers.
     */
    public record RegionalDispatchPayload(int session, int capacity, int activeOffer, Component village,
            Component status, Component route, ItemStack cargo, int cargoCount, boolean deliverable,
            boolean accepting, List<RegionalDispatchOfferData> offers) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RegionalDispatchPayload> ID = id("regional_dispatch");
        /**
         * Writes follow the constructor's argument order, because the reader builds the record
         * from its reads left to right. The reader takes offers back with a bound of 32.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RegionalDispatchPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarInt(v.capacity);
            b.writeVarInt(v.activeOffer);
            Payloads.writeComponent(b, v.village);
            Payloads.writeComponent(b, v.status);
            Payloads.writeComponent(b, v.route);
            // The optional codec lets the cargo be an empty stack when nothing is carried.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(b, v.cargo);
            b.writeVarInt(v.cargoCount);
            b.writeBoolean(v.deliverable);
            b.writeBoolean(v.accepting);
            Payloads.writeList(b, v.offers, (buf, offer) -> {
                buf.writeVarInt(offer.id());
                Payloads.writeComponent(buf, offer.village());
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, offer.item());
                buf.writeVarInt(offer.amount());
                buf.writeVarInt(offer.support());
                buf.writeVarInt(offer.reward());
            });
        }, b -> new RegionalDispatchPayload(b.readVarInt(), b.readVarInt(), b.readVarInt(), Payloads.readComponent(b),
                Payloads.readComponent(b), Payloads.readComponent(b), ItemStack.OPTIONAL_STREAM_CODEC.decode(b),
                b.readVarInt(), b.readBoolean(), b.readBoolean(),
                Payloads.readList(b, 32, buf -> new RegionalDispatchOfferData(buf.readVarInt(),
                        Payloads.readComponent(buf), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt()))));

        public RegionalDispatchPayload {
            // The cargo is copied and the offers are made unmodifiable. The offers list must be
            // non-null and hold no nulls.
            cargo = cargo.copy();
            offers = List.copyOf(offers);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** An action of the dispatch desk of this session on one offer (its id). */
    public record RegionalDispatchActionPayload(int session, int offer, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RegionalDispatchActionPayload> ID = id("regional_dispatch_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, RegionalDispatchActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarInt(v.offer);
            b.writeVarInt(v.action);
        }, b -> new RegionalDispatchActionPayload(b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- wayshrine and caravan master ----

    /** A wayshrine: where it stands, its name, whether the viewer owns it, and the viewer's shrines to travel to. */
    public record WayshrinePayload(BlockPos shrine, Component name, boolean owner,
            List<Payloads.TradeRouteNodeData> destinations) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WayshrinePayload> ID = id("wayshrine");
        public static final StreamCodec<RegistryFriendlyByteBuf, WayshrinePayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.shrine);
            Payloads.writeComponent(b, v.name);
            b.writeBoolean(v.owner);
            // Destinations use TradeRouteNodeData's own write and read and come back with a bound
            // of 64. Their order is the one WayshrineTravelPayload's index refers to.
            Payloads.writeList(b, v.destinations, Payloads.TradeRouteNodeData::write);
        }, b -> new WayshrinePayload(b.readBlockPos(), Payloads.readComponent(b), b.readBoolean(),
                Payloads.readList(b, 64, Payloads.TradeRouteNodeData::read)));

        public WayshrinePayload {
            // Stores an immutable position and an unmodifiable copy of the destinations.
            shrine = shrine.immutable();
            destinations = List.copyOf(destinations);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Travel from the wayshrine at this position to one of its destinations (the destination's index). */
    public record WayshrineTravelPayload(BlockPos shrine, int destination) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WayshrineTravelPayload> ID = id("wayshrine_travel");
        public static final StreamCodec<RegistryFriendlyByteBuf, WayshrineTravelPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.shrine);
            // The destination is an index into the destinations list as it was sent in
            // WayshrinePayload.
            b.writeVarInt(v.destination);
        }, b -> new WayshrineTravelPayload(b.readBlockPos(), b.readVarInt()));

        public WayshrineTravelPayload {
            shrine = shrine.immutable();
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Gives the wayshrine at this position a new name. */
    public record WayshrineRenamePayload(BlockPos shrine, String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WayshrineRenamePayload> ID = id("wayshrine_rename");
        public static final StreamCodec<RegistryFriendlyByteBuf, WayshrineRenamePayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBlockPos(v.shrine);
            // The name may be at most 48 characters on both sides. writeUtf refuses a longer
            // string, so encoding fails.
            b.writeUtf(v.name, 48);
        }, b -> new WayshrineRenamePayload(b.readBlockPos(), b.readUtf(48)));

        public WayshrineRenamePayload {
            shrine = shrine.immutable();
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** An action of the caravan master of this session on one route (its index). */
    public record CaravanMasterActionPayload(int session, int route, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaravanMasterActionPayload> ID = id("caravan_master_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, CaravanMasterActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarInt(v.route);
            b.writeVarInt(v.action);
        }, b -> new CaravanMasterActionPayload(b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
