/*
 * Declares record payloads that carry screen data from server to client and player actions back.
 * Each payload has a Type built by id and a StreamCodec written by hand. Each writer and reader
 * walk the same fields in the same order. The reader builds the record in one constructor call
 * whose arguments Java evaluates left to right, so swapping two fields on either side shifts every
 * later read. Lists go through writeList and readList, which put a VarInt count in front and cap
 * it on read. Compact constructors turn the decoded lists into unmodifiable copies. register binds
 * these payloads and those of the package's other classes to their direction.
 */
package de.raldaro.network;

import de.raldaro.quest.JournalActiveQuest;
import de.raldaro.quest.TrackerEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The journal, tracker, prosperity, quest master, pilgrim, route map and guild path payloads, and
 * the registration of every payload type of the mod.
 */
public final class Payloads {
    private Payloads() {
    }

    /**
     * Builds ids under the shared namespace, for example id("journal") gives
     * village-quest:journal; a path has to be unique within each direction's registry.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest", path));
    }

    /**
     * Registers every payload type in its direction. Must run once, before any receiver is
     * registered on either side.
     */
    public static void register() {
        // Play-phase registries: s2c lists what the server may send, c2s what the client may send,
        // so a type registered on one side only cannot travel the other way.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.playS2C();
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.playC2S();
        // The exact-version channel goes both ways: each side sees whether the other has it.
        s2c.register(ExactVersionPayload.ID, ExactVersionPayload.CODEC);
        c2s.register(ExactVersionPayload.ID, ExactVersionPayload.CODEC);

        // Setup screen: Open and Save go up from the client and View comes down, the same
        // view/action pairing most screens below use.
        c2s.register(QuestSetupPayloads.Open.ID, QuestSetupPayloads.Open.CODEC);
        s2c.register(QuestSetupPayloads.View.ID, QuestSetupPayloads.View.CODEC);
        c2s.register(QuestSetupPayloads.Save.ID, QuestSetupPayloads.Save.CODEC);
        // Sent down only; no answer payload is registered for it.
        s2c.register(UiTestTourPayload.ID, UiTestTourPayload.CODEC);
        s2c.register(EncounterQuestPayloads.View.ID, EncounterQuestPayloads.View.CODEC);
        c2s.register(EncounterQuestPayloads.Action.ID, EncounterQuestPayloads.Action.CODEC);
        s2c.register(FriendsQuestPayloads.View.ID, FriendsQuestPayloads.View.CODEC);
        c2s.register(FriendsQuestPayloads.Action.ID, FriendsQuestPayloads.Action.CODEC);
        s2c.register(MarketPayloads.View.ID, MarketPayloads.View.CODEC);
        c2s.register(MarketPayloads.Action.ID, MarketPayloads.Action.CODEC);
        s2c.register(BuildingPayloads.View.ID, BuildingPayloads.View.CODEC);
        c2s.register(BuildingPayloads.Action.ID, BuildingPayloads.Action.CODEC);
        s2c.register(RewardPayloads.View.ID, RewardPayloads.View.CODEC);
        c2s.register(RewardPayloads.Action.ID, RewardPayloads.Action.CODEC);
        // Both are one-way notices from the server, with no client payload.
        s2c.register(VillageCheckPayload.ID, VillageCheckPayload.CODEC);
        s2c.register(NpcSpeechPayload.ID, NpcSpeechPayload.CODEC);
        // The client reports which side of the screen its tracker sits on.
        c2s.register(QuestTrackerPositionPayload.ID, QuestTrackerPositionPayload.CODEC);

        // Types declared in this class follow, grouped by screen: journal, tracker, preferences,
        // prosperity, quest master, pilgrim, route map, guild path.
        s2c.register(JournalPayload.ID, JournalPayload.CODEC);
        c2s.register(JournalActionPayload.ID, JournalActionPayload.CODEC);
        s2c.register(QuestTrackerPayload.ID, QuestTrackerPayload.CODEC);
        c2s.register(QuestTrackerActionPayload.ID, QuestTrackerActionPayload.CODEC);
        c2s.register(ClientPreferencesPayload.ID, ClientPreferencesPayload.CODEC);
        s2c.register(EconomyPayload.ID, EconomyPayload.CODEC);
        c2s.register(EconomyActionPayload.ID, EconomyActionPayload.CODEC);
        s2c.register(QuestMasterPayload.ID, QuestMasterPayload.CODEC);
        c2s.register(QuestMasterActionPayload.ID, QuestMasterActionPayload.CODEC);
        // The quest master takes three client payloads: an entry action, a party action and the
        // open/close notice that carries the session.
        c2s.register(QuestMasterPartyActionPayload.ID, QuestMasterPartyActionPayload.CODEC);
        c2s.register(QuestMasterSessionPayload.ID, QuestMasterSessionPayload.CODEC);
        s2c.register(PilgrimTradePayload.ID, PilgrimTradePayload.CODEC);
        c2s.register(PilgrimTradeActionPayload.ID, PilgrimTradeActionPayload.CODEC);
        c2s.register(PilgrimTradeSessionPayload.ID, PilgrimTradeSessionPayload.CODEC);
        s2c.register(TradeRouteMapPayload.ID, TradeRouteMapPayload.CODEC);
        c2s.register(TradeRouteActionPayload.ID, TradeRouteActionPayload.CODEC);
        // The guild path view is sent down only; no action payload is registered for it.
        s2c.register(GuildPathPayload.ID, GuildPathPayload.CODEC);

        // Reputation: two views sent down, then open, page and action sent up.
        s2c.register(ReputationPayloads.ViewPayload.ID, ReputationPayloads.ViewPayload.CODEC);
        s2c.register(ReputationPayloads.InteractionPayload.ID, ReputationPayloads.InteractionPayload.CODEC);
        c2s.register(ReputationPayloads.OpenPayload.ID, ReputationPayloads.OpenPayload.CODEC);
        c2s.register(ReputationPayloads.PagePayload.ID, ReputationPayloads.PagePayload.CODEC);
        c2s.register(ReputationPayloads.ActionPayload.ID, ReputationPayloads.ActionPayload.CODEC);

        s2c.register(VillageNetworkPayloads.NoticeBoardPayload.ID, VillageNetworkPayloads.NoticeBoardPayload.CODEC);
        c2s.register(VillageNetworkPayloads.NoticeBoardActionPayload.ID, VillageNetworkPayloads.NoticeBoardActionPayload.CODEC);
        s2c.register(VillageNetworkPayloads.NoticeJourneyPayload.ID, VillageNetworkPayloads.NoticeJourneyPayload.CODEC);
        c2s.register(VillageNetworkPayloads.NoticeJourneyActionPayload.ID, VillageNetworkPayloads.NoticeJourneyActionPayload.CODEC);
        s2c.register(VillageNetworkPayloads.RegionalDispatchPayload.ID, VillageNetworkPayloads.RegionalDispatchPayload.CODEC);
        c2s.register(VillageNetworkPayloads.RegionalDispatchActionPayload.ID, VillageNetworkPayloads.RegionalDispatchActionPayload.CODEC);
        s2c.register(VillageNetworkPayloads.WayshrinePayload.ID, VillageNetworkPayloads.WayshrinePayload.CODEC);
        c2s.register(VillageNetworkPayloads.WayshrineTravelPayload.ID, VillageNetworkPayloads.WayshrineTravelPayload.CODEC);
        // A wayshrine answers with two client payloads, travel and rename, against one view.
        c2s.register(VillageNetworkPayloads.WayshrineRenamePayload.ID, VillageNetworkPayloads.WayshrineRenamePayload.CODEC);
        // The caravan master action is registered for the client only.
        c2s.register(VillageNetworkPayloads.CaravanMasterActionPayload.ID, VillageNetworkPayloads.CaravanMasterActionPayload.CODEC);
    }

    // ---- journal ----

    /** Village facts shown in the journal atlas; -1 marks a count that is not known. */
    public record JournalVillageStats(int buildings, int recognition, int routes, int contacts) {
        /**
         * The codec writes each -1 as a VarInt, which for a negative value takes five bytes, so
         * UNKNOWN costs 20 bytes where four small counts cost 4.
         */
        public static final JournalVillageStats UNKNOWN = new JournalVillageStats(-1, -1, -1, -1);
    }

    /** One village of the player's network as the journal lists it. */
    public record NetworkVillageData(int index, Component name, Component bond, Component availability,
            String condition, Component need, int trust, int prosperity, int distance, boolean home,
            UUID village, List<Component> notes, JournalVillageStats stats) {
        /**
         * List.copyOf throws on a null list or a null note and yields an unmodifiable list, so a
         * bad row fails when it is built, not while it is encoded.
         */
        public NetworkVillageData {
            notes = List.copyOf(notes);
        }
    }

    /** The network page's header: village counts and three lines of text. */
    public record NetworkSummaryData(int villages, int trusted, int allied, Component title,
            Component status, Component hint) {
    }

    /**
     * The journal book. Each of the five quest slots (daily, weekly, story, pilgrim, special) has an
     * active flag, a title and a progress line; the section flags say which journal pages are open.
     */
    public record JournalPayload(int day, int dailyCompleted, int weeklyCompleted, int storyCompleted,
            long balance, int villagesKnown, int villagesTrusted, int routesActive, int caravanTrips,
            int relicsFound, boolean trackerEnabled, boolean minimapEnabled, boolean partyActive,
            boolean guildMember, boolean atlasUnlocked, boolean networkUnlocked,
            boolean dailyActive, Component dailyTitle, Component dailyProgress,
            boolean weeklyActive, Component weeklyTitle, Component weeklyProgress,
            boolean storyActive, Component storyTitle, Component storyProgress,
            boolean pilgrimActive, Component pilgrimTitle, Component pilgrimProgress,
            boolean specialActive, Component specialTitle, Component specialProgress,
            boolean questsSection, boolean partySection, boolean atlasSection, boolean trustSection,
            boolean chartersSection, boolean guideSection, boolean networkSection, boolean guildPathSection,
            List<GuildPathNodeData> guildPath, Component guildPathHint, NetworkSummaryData network,
            List<NetworkVillageData> villages, List<Component> guild, List<JournalActiveQuest> quests)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JournalPayload> ID = id("journal");
        /**
         * Fields in record order; the active quests go through JournalActiveQuest's own list
         * codec, which checks them on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JournalPayload> CODEC = StreamCodec.of((b, v) -> {
            // The first four VarInts, in the same order as the reader's first four readVarInt
            // calls.
            for (int value : new int[] {v.day, v.dailyCompleted, v.weeklyCompleted, v.storyCompleted})
                b.writeVarInt(value);
            // Balance is a VarLong, so values beyond int range survive; the reader uses
            // readVarLong at this same position.
            b.writeVarLong(v.balance);
            for (int value : new int[] {v.villagesKnown, v.villagesTrusted, v.routesActive, v.caravanTrips, v.relicsFound})
                b.writeVarInt(value);
            // Six flags after the five counts; the reader's six readBoolean calls map them back in
            // this order.
            for (boolean flag : new boolean[] {v.trackerEnabled, v.minimapEnabled, v.partyActive, v.guildMember,
                    v.atlasUnlocked, v.networkUnlocked})
                b.writeBoolean(flag);
            // Each slot is a boolean and two components, and the reader repeats that triple five
            // times, so the slot order here is the field order there.
            slot(b, v.dailyActive, v.dailyTitle, v.dailyProgress);
            slot(b, v.weeklyActive, v.weeklyTitle, v.weeklyProgress);
            slot(b, v.storyActive, v.storyTitle, v.storyProgress);
            slot(b, v.pilgrimActive, v.pilgrimTitle, v.pilgrimProgress);
            slot(b, v.specialActive, v.specialTitle, v.specialProgress);
            // Eight section flags, read back as the eight booleans after the special slot.
            for (boolean flag : new boolean[] {v.questsSection, v.partySection, v.atlasSection, v.trustSection,
                    v.chartersSection, v.guideSection, v.networkSection, v.guildPathSection})
                b.writeBoolean(flag);
            // The reader caps guild path nodes at 64; a longer list encodes but makes the client's
            // decode throw.
            writeList(b, v.guildPath, GuildPathNodeData::write);
            writeComponent(b, v.guildPathHint);
            // The summary is written flat as three VarInts and three components, so network must
            // not be null.
            NetworkSummaryData network = v.network;
            b.writeVarInt(network.villages());
            b.writeVarInt(network.trusted());
            b.writeVarInt(network.allied());
            writeComponent(b, network.title());
            writeComponent(b, network.status());
            writeComponent(b, network.hint());
            writeList(b, v.villages, (buf, village) -> {
                buf.writeVarInt(village.index());
                writeComponent(buf, village.name());
                writeComponent(buf, village.bond());
                writeComponent(buf, village.availability());
                // A condition longer than 32 characters fails to encode; the reader applies the
                // same limit.
                buf.writeUtf(village.condition(), 32);
                writeComponent(buf, village.need());
                buf.writeVarInt(village.trust());
                buf.writeVarInt(village.prosperity());
                buf.writeVarInt(village.distance());
                buf.writeBoolean(village.home());
                // Raw 16 bytes; the reader takes them back with readUUID between home and the
                // notes.
                buf.writeUUID(village.village());
                // Notes are capped at 64 on read, and the village list itself at 256.
                writeComponents(buf, village.notes());
                JournalVillageStats stats = village.stats();
                buf.writeVarInt(stats.buildings());
                buf.writeVarInt(stats.recognition());
                buf.writeVarInt(stats.routes());
                buf.writeVarInt(stats.contacts());
            });
            // Guild lines are capped at 64 on read.
            writeComponents(b, v.guild);
            // The active quests come last and use their own list codec, so its count and limit are
            // not set here.
            JournalActiveQuest.writeList(b, v.quests);
        }, b -> new JournalPayload(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readVarLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), readComponent(b), readComponent(b),
                b.readBoolean(), readComponent(b), readComponent(b),
                b.readBoolean(), readComponent(b), readComponent(b),
                b.readBoolean(), readComponent(b), readComponent(b),
                b.readBoolean(), readComponent(b), readComponent(b),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                readList(b, 64, GuildPathNodeData::read), readComponent(b),
                new NetworkSummaryData(b.readVarInt(), b.readVarInt(), b.readVarInt(),
                        readComponent(b), readComponent(b), readComponent(b)),
                readList(b, 256, buf -> new NetworkVillageData(buf.readVarInt(), readComponent(buf),
                        readComponent(buf), readComponent(buf), buf.readUtf(32), readComponent(buf),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                        buf.readUUID(), readComponents(buf, 64), new JournalVillageStats(buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()))),
                readComponents(b, 64), JournalActiveQuest.readList(b)));

        /**
         * Runs both when the server builds the payload and when the reader decodes it, so both
         * sides hold the same unmodifiable lists.
         */
        public JournalPayload {
            guildPath = List.copyOf(guildPath);
            villages = List.copyOf(villages);
            guild = List.copyOf(guild);
            quests = JournalActiveQuest.checked(quests);
        }

        /**
         * Writes active, title and progress in the order the reader takes them back for each slot.
         */
        private static void slot(RegistryFriendlyByteBuf b, boolean active, Component title, Component progress) {
            b.writeBoolean(active);
            writeComponent(b, title);
            writeComponent(b, progress);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Asks to cancel a quest from the journal: 0 the daily, 1 the weekly, 2 the encounter quest. */
    public record JournalActionPayload(int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JournalActionPayload> ID = id("journal_action");
        /**
         * The action code goes through as a raw VarInt; the codec does no range check, so any int
         * reaches the receiver.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JournalActionPayload> CODEC = StreamCodec.of(
                (b, v) -> b.writeVarInt(v.action), b -> new JournalActionPayload(b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- tracker and client preferences ----

    /** The quest tracker HUD: whether it shows, and its rows. */
    public record QuestTrackerPayload(boolean enabled, List<TrackerEntry> entries) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestTrackerPayload> ID = id("quest_tracker");
        /**
         * The enabled flag first, then the rows through TrackerEntry's list codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackerPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBoolean(v.enabled);
            TrackerEntry.writeList(b, v.entries);
        }, b -> new QuestTrackerPayload(b.readBoolean(), TrackerEntry.readList(b)));

        /**
         * Also runs on decode, so rows the client reads pass through the same check the server's
         * do.
         */
        public QuestTrackerPayload {
            entries = TrackerEntry.checked(entries);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Toggles the quest tracker; the server knows whose. */
    public record QuestTrackerActionPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestTrackerActionPayload> ID = id("quest_tracker_action");
        /**
         * The body is empty; the payload is recognized by its type alone.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackerActionPayload> CODEC = StreamCodec.of(
                (b, v) -> {}, b -> new QuestTrackerActionPayload());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** The personal settings a client keeps and tells the server about. */
    public record ClientPreferencesPayload(boolean questTrackerEnabledByDefault, boolean questNotifications,
            boolean caravanNotifications, boolean questProgressSounds, float questProgressSoundVolume)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientPreferencesPayload> ID = id("client_preferences");
        /**
         * Four booleans, then the volume as a four-byte float; the codec checks no range on the
         * volume.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientPreferencesPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeBoolean(v.questTrackerEnabledByDefault);
            b.writeBoolean(v.questNotifications);
            b.writeBoolean(v.caravanNotifications);
            b.writeBoolean(v.questProgressSounds);
            b.writeFloat(v.questProgressSoundVolume);
        }, b -> new ClientPreferencesPayload(b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                b.readFloat()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- prosperity ----

    /** One purchasable line of a prosperity section; its id is what the action sends back. */
    public record EconomyEntryData(String id, String icon, Component title, Component cost, List<Component> lines,
            long price, Component action, boolean available, boolean owned) {
        /**
         * Unmodifiable copy; a null line throws here.
         */
        public EconomyEntryData {
            lines = List.copyOf(lines);
        }
    }

    public record EconomySectionData(String id, Component title, String icon, List<EconomyEntryData> entries) {
        public EconomySectionData {
            entries = List.copyOf(entries);
        }
    }

    /** The prosperity screen: the player's balance, header lines and the sections. */
    public record EconomyPayload(int session, long balance, List<Component> lines, List<EconomySectionData> sections)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EconomyPayload> ID = id("economy");
        /**
         * The lists nest three deep. On read the header lines are capped at 64, the sections at
         * 16, each section's entries at 64 and each entry's lines at 64. So one payload decodes at
         * most 16 × 64 = 1024 entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EconomyPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarLong(v.balance);
            writeComponents(b, v.lines);
            writeList(b, v.sections, (buf, section) -> {
                // Ids and icons longer than 64 characters fail to encode; the reader uses the same
                // 64.
                buf.writeUtf(section.id(), 64);
                writeComponent(buf, section.title());
                buf.writeUtf(section.icon(), 64);
                writeList(buf, section.entries(), (out, entry) -> {
                    out.writeUtf(entry.id(), 64);
                    out.writeUtf(entry.icon(), 64);
                    writeComponent(out, entry.title());
                    writeComponent(out, entry.cost());
                    writeComponents(out, entry.lines());
                    // The price is a VarLong like the balance, so it may exceed int range.
                    out.writeVarLong(entry.price());
                    writeComponent(out, entry.action());
                    out.writeBoolean(entry.available());
                    out.writeBoolean(entry.owned());
                });
            });
        }, b -> new EconomyPayload(b.readVarInt(), b.readVarLong(), readComponents(b, 64),
                readList(b, 16, buf -> new EconomySectionData(buf.readUtf(64), readComponent(buf), buf.readUtf(64),
                        readList(buf, 64, in -> new EconomyEntryData(in.readUtf(64), in.readUtf(64),
                                readComponent(in), readComponent(in), readComponents(in, 64), in.readVarLong(),
                                readComponent(in), in.readBoolean(), in.readBoolean()))))));

        /**
         * Copies the outer lists; the nested records copy their own lists in their constructors.
         */
        public EconomyPayload {
            lines = List.copyOf(lines);
            sections = List.copyOf(sections);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Buys the prosperity entry with this id in the view of this session. */
    public record EconomyActionPayload(int session, String entry) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EconomyActionPayload> ID = id("economy_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, EconomyActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            // Has the same 64-character limit as EconomyEntryData.id, so any id that reached the
            // client in the view fits back into the action.
            b.writeUtf(v.entry, 64);
        }, b -> new EconomyActionPayload(b.readVarInt(), b.readUtf(64)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- quest master ----

    /**
     * One quest or reward of the quest master list, with up to two actions: an action code, its
     * label and whether it may be pressed (code 0 means no action).
     */
    public record QuestMasterEntryData(String id, String category, Component title, Component source,
            Component status, boolean quest, Component note, List<Component> description,
            List<Component> progress, List<Component> rewards, int primaryAction, Component primaryLabel,
            boolean primaryEnabled, int secondaryAction, Component secondaryLabel, boolean secondaryEnabled,
            boolean completed) {
        public QuestMasterEntryData {
            description = List.copyOf(description);
            progress = List.copyOf(progress);
            rewards = List.copyOf(rewards);
        }

        /**
         * Fixed field order shared with read below: id up to 160 characters, category up to 16,
         * then components, flags and action codes.
         */
        static void write(RegistryFriendlyByteBuf b, QuestMasterEntryData e) {
            // 160 matches the entry limit of QuestMasterActionPayload, so any entry id shown can
            // be sent back.
            b.writeUtf(e.id, 160);
            b.writeUtf(e.category, 16);
            writeComponent(b, e.title);
            writeComponent(b, e.source);
            writeComponent(b, e.status);
            b.writeBoolean(e.quest);
            writeComponent(b, e.note);
            writeComponents(b, e.description);
            writeComponents(b, e.progress);
            writeComponents(b, e.rewards);
            b.writeVarInt(e.primaryAction);
            writeComponent(b, e.primaryLabel);
            b.writeBoolean(e.primaryEnabled);
            b.writeVarInt(e.secondaryAction);
            writeComponent(b, e.secondaryLabel);
            b.writeBoolean(e.secondaryEnabled);
            b.writeBoolean(e.completed);
        }

        /**
         * Reads in write's order; description, progress and rewards are each capped at 64.
         */
        static QuestMasterEntryData read(RegistryFriendlyByteBuf b) {
            return new QuestMasterEntryData(b.readUtf(160), b.readUtf(16), readComponent(b), readComponent(b),
                    readComponent(b), b.readBoolean(), readComponent(b), readComponents(b, 64),
                    readComponents(b, 64), readComponents(b, 64), b.readVarInt(), readComponent(b),
                    b.readBoolean(), b.readVarInt(), readComponent(b), b.readBoolean(), b.readBoolean());
        }
    }

    /** A category tab of the quest master with the number of its entries. */
    public record QuestMasterCategoryData(String id, Component title, int count) {
    }

    /**
     * A player on the party panel: a member of the party, or, with invitation set, a player whose
     * party invited this one; otherwise an online player this one may invite.
     */
    public record QuestMasterPartyMemberData(UUID id, Component name, boolean online, boolean invitation) {
    }

    /** The party panel: whether the player is in a party and leads it, a status line and the two lists. */
    public record QuestMasterPartyData(boolean active, boolean leader, Component status,
            List<QuestMasterPartyMemberData> members, List<QuestMasterPartyMemberData> others) {
        /**
         * Unmodifiable copies of both lists; a null member throws here.
         */
        public QuestMasterPartyData {
            members = List.copyOf(members);
            others = List.copyOf(others);
        }
    }

    /** The quest master screen: its session, title, category tabs, entries, party panel and balance. */
    public record QuestMasterPayload(int session, Component title, List<QuestMasterCategoryData> categories,
            List<QuestMasterEntryData> entries, QuestMasterPartyData party, long balance)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestMasterPayload> ID = id("questmaster");
        /**
         * Categories are capped at 16 on read, entries at 256, and each party list at 64.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestMasterPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            writeComponent(b, v.title);
            writeList(b, v.categories, (buf, c) -> {
                buf.writeUtf(c.id(), 16);
                writeComponent(buf, c.title());
                buf.writeVarInt(c.count());
            });
            writeList(b, v.entries, QuestMasterEntryData::write);
            // The party is written flat as active, leader and status, then members and others; the
            // reader rebuilds QuestMasterPartyData from the same sequence, so party must not be
            // null.
            b.writeBoolean(v.party.active());
            b.writeBoolean(v.party.leader());
            writeComponent(b, v.party.status());
            writeList(b, v.party.members(), Payloads::writePartyMember);
            writeList(b, v.party.others(), Payloads::writePartyMember);
            // The balance comes last, after the party lists.
            b.writeVarLong(v.balance);
        }, b -> new QuestMasterPayload(b.readVarInt(), readComponent(b),
                readList(b, 16, buf -> new QuestMasterCategoryData(buf.readUtf(16), readComponent(buf), buf.readVarInt())),
                readList(b, 256, QuestMasterEntryData::read),
                new QuestMasterPartyData(b.readBoolean(), b.readBoolean(), readComponent(b),
                        readList(b, 64, Payloads::readPartyMember), readList(b, 64, Payloads::readPartyMember)),
                b.readVarLong()));

        public QuestMasterPayload {
            categories = List.copyOf(categories);
            entries = List.copyOf(entries);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * Shared by the members and the others lists, so both encode a player the same way: UUID,
     * name, online, invitation.
     */
    private static void writePartyMember(RegistryFriendlyByteBuf b, QuestMasterPartyMemberData m) {
        b.writeUUID(m.id());
        writeComponent(b, m.name());
        b.writeBoolean(m.online());
        b.writeBoolean(m.invitation());
    }

    /**
     * Reads in the order writePartyMember wrote.
     */
    private static QuestMasterPartyMemberData readPartyMember(RegistryFriendlyByteBuf b) {
        return new QuestMasterPartyMemberData(b.readUUID(), readComponent(b), b.readBoolean(), b.readBoolean());
    }

    /** Presses an action of a quest master entry. */
    public record QuestMasterActionPayload(int session, String entry, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestMasterActionPayload> ID = id("questmaster_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestMasterActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            // 160 characters, the same limit as QuestMasterEntryData.id.
            b.writeUtf(v.entry, 160);
            b.writeVarInt(v.action);
        }, b -> new QuestMasterActionPayload(b.readVarInt(), b.readUtf(160), b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A party action of the quest master screen aimed at one player (the all-zero UUID for none). */
    public record QuestMasterPartyActionPayload(int session, int action, UUID target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestMasterPartyActionPayload> ID = id("questmaster_party_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestMasterPartyActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarInt(v.action);
            // writeUUID needs a non-null target, so a no-target action still has to carry some
            // UUID.
            b.writeUUID(v.target);
        }, b -> new QuestMasterPartyActionPayload(b.readVarInt(), b.readVarInt(), b.readUUID()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** The quest master screen of this session was opened (true) or closed (false). */
    public record QuestMasterSessionPayload(int session, boolean open) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<QuestMasterSessionPayload> ID = id("questmaster_session");
        /**
         * The session number and an open flag; nothing else travels.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestMasterSessionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeBoolean(v.open);
        }, b -> new QuestMasterSessionPayload(b.readVarInt(), b.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- pilgrim ----

    /** A pilgrim's good: a guild-shop offer at its price, with the stack it shows. */
    public record PilgrimGoodsData(String id, Component title, Component description, long price, ItemStack stack) {
    }

    /** A pilgrim's contract with its action (taking it) and whether that may be pressed. */
    public record PilgrimContractData(String id, Component title, Component status, List<Component> description,
            List<Component> objectives, List<Component> rewards, Component action, boolean enabled, ItemStack preview) {
    }

    /** A pilgrim's trade screen: session, pilgrim, balance, ticks until the pilgrim moves on, goods and contracts. */
    public record PilgrimTradePayload(int session, Component merchant, long balance, int remainingTicks,
            List<PilgrimGoodsData> goods, List<PilgrimContractData> contracts) implements CustomPacketPayload {
        /**
         * The reader caps goods and contracts at 16 each, and each contract's three component
         * lists at 64.
         */
        public static final CustomPacketPayload.Type<PilgrimTradePayload> ID = id("pilgrim_trade");
        public static final StreamCodec<RegistryFriendlyByteBuf, PilgrimTradePayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            writeComponent(b, v.merchant);
            b.writeVarLong(v.balance);
            b.writeVarInt(v.remainingTicks);
            writeList(b, v.goods, (buf, g) -> {
                buf.writeUtf(g.id(), 64);
                writeComponent(buf, g.title());
                writeComponent(buf, g.description());
                buf.writeVarLong(g.price());
                // The optional stack codec also accepts an empty ItemStack, which the plain
                // ItemStack stream codec rejects, so a good without a stack still encodes.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, g.stack());
            });
            writeList(b, v.contracts, (buf, c) -> {
                buf.writeUtf(c.id(), 64);
                writeComponent(buf, c.title());
                writeComponent(buf, c.status());
                writeComponents(buf, c.description());
                writeComponents(buf, c.objectives());
                writeComponents(buf, c.rewards());
                writeComponent(buf, c.action());
                buf.writeBoolean(c.enabled());
                // The contract preview uses the optional codec too, so an empty preview is
                // allowed.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, c.preview());
            });
        }, b -> new PilgrimTradePayload(b.readVarInt(), readComponent(b), b.readVarLong(), b.readVarInt(),
                readList(b, 16, buf -> new PilgrimGoodsData(buf.readUtf(64), readComponent(buf), readComponent(buf),
                        buf.readVarLong(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf))),
                readList(b, 16, buf -> new PilgrimContractData(buf.readUtf(64), readComponent(buf), readComponent(buf),
                        readComponents(buf, 64), readComponents(buf, 64), readComponents(buf, 64), readComponent(buf),
                        buf.readBoolean(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)))));

        /**
         * Copies the two outer lists; the element records do not copy their own lists.
         */
        public PilgrimTradePayload {
            goods = List.copyOf(goods);
            contracts = List.copyOf(contracts);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Buys a pilgrim's trade or takes its contract, by id. */
    public record PilgrimTradeActionPayload(int session, String offer) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PilgrimTradeActionPayload> ID = id("pilgrim_trade_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, PilgrimTradeActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            // 64 characters, the limit both the goods and the contract ids are written with.
            b.writeUtf(v.offer, 64);
        }, b -> new PilgrimTradeActionPayload(b.readVarInt(), b.readUtf(64)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** The pilgrim trade screen of this session was opened (true) or closed (false). */
    public record PilgrimTradeSessionPayload(int session, boolean open) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PilgrimTradeSessionPayload> ID = id("pilgrim_trade_session");
        public static final StreamCodec<RegistryFriendlyByteBuf, PilgrimTradeSessionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeBoolean(v.open);
        }, b -> new PilgrimTradeSessionPayload(b.readVarInt(), b.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- trade-route map ----

    /** A place on the route map: the home (index 0) or a village, at block coordinates. */
    public record TradeRouteNodeData(int index, Component name, int x, int z, boolean home, boolean visited,
            int level) {
        /**
         * Used for both nodes and destinations, so both lists share this layout.
         */
        static void write(RegistryFriendlyByteBuf b, TradeRouteNodeData node) {
            b.writeVarInt(node.index);
            writeComponent(b, node.name);
            // Block coordinates as VarInts: a negative x or z takes five bytes.
            b.writeVarInt(node.x);
            b.writeVarInt(node.z);
            b.writeBoolean(node.home);
            b.writeBoolean(node.visited);
            b.writeVarInt(node.level);
        }

        static TradeRouteNodeData read(RegistryFriendlyByteBuf b) {
            return new TradeRouteNodeData(b.readVarInt(), readComponent(b), b.readVarInt(), b.readVarInt(),
                    b.readBoolean(), b.readBoolean(), b.readVarInt());
        }
    }

    /** One point of a drawn route; waypoints are where the caravan stops. */
    public record TradeRoutePointData(int x, int z, boolean waypoint) {
        /**
         * Each point is two VarInt coordinates and the waypoint flag.
         */
        static void write(RegistryFriendlyByteBuf b, TradeRoutePointData point) {
            b.writeVarInt(point.x);
            b.writeVarInt(point.z);
            b.writeBoolean(point.waypoint);
        }

        static TradeRoutePointData read(RegistryFriendlyByteBuf b) {
            return new TradeRoutePointData(b.readVarInt(), b.readVarInt(), b.readBoolean());
        }
    }

    /**
     * One route between the home and a village: its texts, its state flags (stopped, surveying,
     * event, anchor moved), the event texts, the caravan crew names, the drawn points and the
     * caravan's timing in ticks.
     */
    public record TradeRouteLineData(int id, int index, Component name, int quality, Component status,
            Component availability, int distance, int condition, boolean stopped, boolean surveying,
            boolean event, boolean anchorMoved, Component eventTitle, Component eventDetail, long eventTicks,
            Component cargo, Component crew, Component note, String leader, String guard, String scout,
            String drover, List<TradeRoutePointData> points, long departure, long arrival, long returnTicks,
            long trips, int caravans, boolean paused) {
        /**
         * Unmodifiable copy of the points; a null point throws here.
         */
        public TradeRouteLineData {
            points = List.copyOf(points);
        }
    }

    /** The trade-route map: the places, the routes, markers and events, and the wayshrine destinations. */
    public record TradeRouteMapPayload(int session, Component title, Component subtitle,
            List<TradeRouteNodeData> nodes, List<TradeRouteLineData> lines, List<TradeRoutePointData> markers,
            List<Component> events, List<TradeRouteNodeData> destinations, List<Component> notes)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TradeRouteMapPayload> ID = id("trade_route_map");
        /**
         * Nodes, lines, events, destinations and notes are capped at 64 on read. Each line's
         * points and the map's markers are capped at 4096, so one payload may decode up to 64 ×
         * 4096 + 4096 = 266240 points.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TradeRouteMapPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            writeComponent(b, v.title);
            writeComponent(b, v.subtitle);
            writeList(b, v.nodes, TradeRouteNodeData::write);
            writeList(b, v.lines, (buf, line) -> {
                buf.writeVarInt(line.id());
                buf.writeVarInt(line.index());
                writeComponent(buf, line.name());
                buf.writeVarInt(line.quality());
                writeComponent(buf, line.status());
                writeComponent(buf, line.availability());
                buf.writeVarInt(line.distance());
                buf.writeVarInt(line.condition());
                buf.writeBoolean(line.stopped());
                buf.writeBoolean(line.surveying());
                buf.writeBoolean(line.event());
                buf.writeBoolean(line.anchorMoved());
                writeComponent(buf, line.eventTitle());
                writeComponent(buf, line.eventDetail());
                buf.writeVarLong(line.eventTicks());
                writeComponent(buf, line.cargo());
                writeComponent(buf, line.crew());
                writeComponent(buf, line.note());
                // The four crew names travel as strings of at most 64 characters, not as
                // components.
                buf.writeUtf(line.leader(), 64);
                buf.writeUtf(line.guard(), 64);
                buf.writeUtf(line.scout(), 64);
                buf.writeUtf(line.drover(), 64);
                // Uses the same point layout as the markers.
                writeList(buf, line.points(), TradeRoutePointData::write);
                // Departure, arrival, return and trips are VarLongs; caravans is a VarInt.
                buf.writeVarLong(line.departure());
                buf.writeVarLong(line.arrival());
                buf.writeVarLong(line.returnTicks());
                buf.writeVarLong(line.trips());
                buf.writeVarInt(line.caravans());
                buf.writeBoolean(line.paused());
            });
            writeList(b, v.markers, TradeRoutePointData::write);
            writeComponents(b, v.events);
            writeList(b, v.destinations, TradeRouteNodeData::write);
            writeComponents(b, v.notes);
        }, b -> new TradeRouteMapPayload(b.readVarInt(), readComponent(b), readComponent(b),
                readList(b, 64, TradeRouteNodeData::read),
                readList(b, 64, buf -> new TradeRouteLineData(buf.readVarInt(), buf.readVarInt(), readComponent(buf),
                        buf.readVarInt(), readComponent(buf), readComponent(buf), buf.readVarInt(), buf.readVarInt(),
                        buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                        readComponent(buf), readComponent(buf), buf.readVarLong(), readComponent(buf),
                        readComponent(buf), readComponent(buf), buf.readUtf(64), buf.readUtf(64), buf.readUtf(64),
                        buf.readUtf(64), readList(buf, 4096, TradeRoutePointData::read), buf.readVarLong(),
                        buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarInt(),
                        buf.readBoolean())),
                readList(b, 4096, TradeRoutePointData::read), readComponents(b, 64),
                readList(b, 64, TradeRouteNodeData::read), readComponents(b, 64)));

        /**
         * All six lists become unmodifiable copies, on the server and after decode alike.
         */
        public TradeRouteMapPayload {
            nodes = List.copyOf(nodes);
            lines = List.copyOf(lines);
            markers = List.copyOf(markers);
            events = List.copyOf(events);
            destinations = List.copyOf(destinations);
            notes = List.copyOf(notes);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** An action on one route of the map (the route's index). */
    public record TradeRouteActionPayload(int session, int route, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TradeRouteActionPayload> ID = id("trade_route_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, TradeRouteActionPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            // The route index and the action code go through unchecked.
            b.writeVarInt(v.route);
            b.writeVarInt(v.action);
        }, b -> new TradeRouteActionPayload(b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- guild path ----

    /** One step of the guild path; tier 0 is locked, 1 reachable, 2 earned. */
    public record GuildPathNodeData(String id, ItemStack icon, Component name, Component ability,
            Component requirement, int tier) {
        /**
         * The record keeps its own copy, so later changes to the caller's stack do not reach the
         * payload; a null icon throws here.
         */
        public GuildPathNodeData {
            icon = icon.copy();
        }

        static void write(RegistryFriendlyByteBuf b, GuildPathNodeData node) {
            b.writeUtf(node.id, 64);
            // The optional codec lets a node have an empty icon.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(b, node.icon);
            writeComponent(b, node.name);
            writeComponent(b, node.ability);
            writeComponent(b, node.requirement);
            // Tier travels as a raw VarInt; the 0-to-2 range is not checked by the codec.
            b.writeVarInt(node.tier);
        }

        static GuildPathNodeData read(RegistryFriendlyByteBuf b) {
            return new GuildPathNodeData(b.readUtf(64), ItemStack.OPTIONAL_STREAM_CODEC.decode(b), readComponent(b),
                    readComponent(b), readComponent(b), b.readVarInt());
        }
    }

    /**
     * The guild path screen: session, balance and nodes, with nodes capped at 64 on read, the same
     * cap the journal uses for its guild path.
     */
    public record GuildPathPayload(int session, long balance, List<GuildPathNodeData> nodes)
            implements CustomPacketPayload {
        /**
         * Sent down only; register has no client payload for it.
         */
        public static final CustomPacketPayload.Type<GuildPathPayload> ID = id("guild_path");
        public static final StreamCodec<RegistryFriendlyByteBuf, GuildPathPayload> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.session);
            b.writeVarLong(v.balance);
            writeList(b, v.nodes, GuildPathNodeData::write);
        }, b -> new GuildPathPayload(b.readVarInt(), b.readVarLong(), readList(b, 64, GuildPathNodeData::read)));

        public GuildPathPayload {
            nodes = List.copyOf(nodes);
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ---- helpers shared by the payload classes of this package ----

    /**
     * Returns n unchanged so it can wrap a read length; a negative or too large count throws before
     * anything is allocated.
     */
    static int count(int n, int max) {
        // Example: a count of 65 with max 64 throws, and so does a negative count such as a
        // malformed five-byte VarInt can give; 64 passes.
        if (n < 0 || n > max) throw new IllegalArgumentException("Payload list too long");
        return n;
    }

    /**
     * Writes the size as a VarInt, then each element with writer; nothing caps the size here, so
     * the receiving readList's max decides what may be sent.
     */
    static <T> void writeList(RegistryFriendlyByteBuf b, List<T> values,
            BiConsumer<RegistryFriendlyByteBuf, T> writer) {
        // This prefix is what readList checks against its max.
        b.writeVarInt(values.size());
        for (T value : values) writer.accept(b, value);
    }

    /**
     * Reads the count, checks it, then applies reader exactly n times in order and returns a
     * mutable list that the records' constructors copy.
     */
    static <T> List<T> readList(RegistryFriendlyByteBuf b, int max, Function<RegistryFriendlyByteBuf, T> reader) {
        // The check comes before the ArrayList, so a huge count cannot size the allocation.
        int n = count(b.readVarInt(), max);
        ArrayList<T> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++) values.add(reader.apply(b));
        return values;
    }

    static void writeComponent(RegistryFriendlyByteBuf b, Component c) {
        // Encodes with ComponentSerialization's stream codec, which uses the buffer's registry
        // access.
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c);
    }

    /**
     * The decode side of writeComponent.
     */
    static Component readComponent(RegistryFriendlyByteBuf b) {
        return ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
    }

    static void writeComponents(RegistryFriendlyByteBuf b, List<Component> cs) {
        // A component list is an ordinary prefixed list; the cap is chosen by the caller of
        // readComponents.
        writeList(b, cs, Payloads::writeComponent);
    }

    /**
     * Each caller passes its own cap; in this class that is always 64.
     */
    static List<Component> readComponents(RegistryFriendlyByteBuf b, int max) {
        return readList(b, max, Payloads::readComponent);
    }
}
