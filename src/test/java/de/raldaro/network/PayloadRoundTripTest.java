/*
 * Runs one hosted server with a single joined client and sends every sample payload across it.
 * Server-bound samples go first, then client-bound ones. For each payload, the receiver entry for
 * its channel in the static Channels maps is swapped for a test handler, the payload is sent, and
 * the earlier entry is put back. The received copy is then compared with the sample by
 * assertSameFields, which walks records, lists and item stacks recursively. Every swap is undone
 * in a finally block, so the receiver maps are left as they were found even when one payload
 * fails.
 */
package de.raldaro.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.MarketPricePolicy;
import de.raldaro.quest.JournalActiveQuest;
import de.raldaro.quest.TrackerEntry;
import de.raldaro.reputation.ReputationViewService;
import de.raldaro.shrine.VillageBondLevel;
import de.raldaro.village.VillageLifeState;
import host.Channels;
import host.Client;
import host.Host;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Every view goes from the server to a modded player's client and every action from that client to
 * the server, each through its registered codec, and must arrive equal field by field. Sample
 * values differ from field to field, so two fields of one type read in the wrong order show up.
 */
class PayloadRoundTripTest {
    @Test
    void everyViewAndActionArrivesEqualFieldByField(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alice");
            // Each payload's channel id is the root of the assertion path. Field names and list
            // indices are appended to it, so a failure message reads like
            // "<channel>.rows[1].found".
            for (CustomPacketPayload payload : serverBound()) {
                assertSameFields(payload.type().id().toString(), payload, toServer(client, payload));
            }
            for (CustomPacketPayload payload : clientBound()) {
                assertSameFields(payload.type().id().toString(), payload, toClient(host, client, payload));
            }
        } finally {
            // Stopping in finally shuts the server down even after a failed assertion.
            host.stop();
        }
    }

    // ---- carrying, with a capturing receiver in place of whatever the mod registered ----

    private static CustomPacketPayload toServer(Client client, CustomPacketPayload payload) {
        // The capture appends everything it sees to a list instead of keeping a single slot, so a
        // second delivery on the channel fails the size check below.
        List<CustomPacketPayload> received = new ArrayList<>();
        ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload> capture = (read, context) -> received.add(read);
        Identifier channel = payload.type().id();
        // swap returns whatever was mapped to this channel before, or null if nothing was, and
        // restore needs that value afterwards.
        var previous = swap(Channels.SERVER_RECEIVERS, channel, capture);
        try {
            // No tick or flush runs between this send and the size check. The check therefore
            // relies on the payload having reached the capture by the time send returns.
            client.send(payload);
        } finally {
            // Restoring in finally keeps the capture from staying installed for later payloads if
            // send throws.
            restore(Channels.SERVER_RECEIVERS, channel, previous);
        }
        // Exactly one arrival is required: zero means the payload was lost and two means it was
        // delivered twice.
        assertEquals(1, received.size(), channel + " reached the server");
        return received.getFirst();
    }

    private static CustomPacketPayload toClient(Host host, Client client, CustomPacketPayload payload) {
        // The client-side handler does nothing. The decoded payload is read back from the client's
        // recorded payloads instead.
        ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> ignore = (read, context) -> {};
        Identifier channel = payload.type().id();
        var previous = swap(Channels.CLIENT_RECEIVERS, channel, ignore);
        try {
            // Clearing first means payloads recorded during joining or on earlier iterations
            // cannot be counted for this one.
            client.clearReceived();
            ServerPlayNetworking.send(client.player(), payload);
            // flush is called before the client's records are read, so the send has been carried
            // out by the time they are filtered.
            host.flush();
        } finally {
            restore(Channels.CLIENT_RECEIVERS, channel, previous);
        }
        // Only payloads on this channel are kept, so traffic on other channels recorded after the
        // clear does not affect the count.
        List<CustomPacketPayload> received = client.payloads().stream()
                .filter(read -> read.type().id().equals(channel)).toList();
        assertEquals(1, received.size(), channel + " reached the client");
        return received.getFirst();
    }

    @SuppressWarnings("unchecked")
    private static <H> H swap(Map<Identifier, H> receivers, Identifier channel, Object handler) {
        // The handler is taken as Object and cast unchecked, so one helper serves both the server
        // and the client handler types. Map.put returns the earlier mapping, or null when there
        // was none.
        return receivers.put(channel, (H) handler);
    }

    private static <H> void restore(Map<Identifier, H> receivers, Identifier channel, H previous) {
        // A null previous value means the channel had no entry before the swap. Removing the entry
        // restores that state instead of leaving the channel mapped to null.
        if (previous == null) receivers.remove(channel);
        else receivers.put(channel, previous);
    }

    /** Records field by field; item stacks by item, count and components; lists element by element. */
    private static void assertSameFields(String path, Object expected, Object actual) {
        // Both null passes; one null fails with the path. This covers samples such as the
        // notice-board action that carries no intro token.
        if (expected == null || actual == null) {
            assertEquals(expected, actual, path);
        } else if (expected instanceof ItemStack stack) {
            // Stacks are compared with ItemStack.matches instead of assertEquals. Empty stacks, as
            // in the second guild path node, go through this branch too.
            assertTrue(actual instanceof ItemStack other && ItemStack.matches(stack, other), path);
        } else if (expected instanceof List<?> list) {
            // The cast is unchecked. If the decoded value is not a List at all, the test fails
            // with a ClassCastException rather than an assertion message.
            List<?> other = (List<?>) actual;
            assertEquals(list.size(), other.size(), path + " size");
            // Each element is compared under its index, for example "<channel>.rows[1]". A nested
            // list or record inside an element is walked the same way.
            for (int i = 0; i < list.size(); i++) assertSameFields(path + "[" + i + "]", list.get(i), other.get(i));
        } else if (expected.getClass().isRecord()) {
            // Both objects must have the same class, because the accessors of the expected
            // record's class are invoked on the actual object below.
            assertEquals(expected.getClass(), actual.getClass(), path);
            for (RecordComponent component : expected.getClass().getRecordComponents()) {
                try {
                    // Making the accessor accessible lets invoke reach records whose class or
                    // accessor is not public to this package.
                    component.getAccessor().setAccessible(true);
                    assertSameFields(path + "." + component.getName(), component.getAccessor().invoke(expected),
                            component.getAccessor().invoke(actual));
                } catch (ReflectiveOperationException e) {
                    // A reflection failure becomes an AssertionError labelled with the component
                    // path, so the report still names the field.
                    throw new AssertionError(path + "." + component.getName(), e);
                }
            }
        } else {
            // Anything else is compared with equals. This includes strings, boxed numbers,
            // booleans, enums, UUIDs, block positions, identifiers and chat components.
            assertEquals(expected, actual, path);
        }
    }

    // ---- samples ----

    private static Component text(String key) {
        // Each key gives its own translation key and argument. For example, text("title") gives
        // key "screen.village-quest.test.title" with argument "arg-title", so two component fields
        // read in swapped order fail.
        return Component.translatable("screen.village-quest.test." + key, "arg-" + key);
    }

    private static UUID id(long n) {
        // id(1) has most-significant bits 1 and least-significant bits 2. The two halves always
        // differ, so a codec that swaps them fails, and consecutive n give distinct ids across all
        // the samples.
        return new UUID(n, n + 1);
    }

    /**
     * One sample per server-bound action. The notice-board action appears twice, once with an
     * intro token and once with null, so both forms of that optional field are carried.
     */
    private static List<CustomPacketPayload> serverBound() {
        WorldQuestSettings settings = new WorldQuestSettings(true, VillageQuestServerConfig.AdventureProfile.CHALLENGING,
                false, VillageQuestServerConfig.CaravanVisualMode.REDUCED);
        // Sample numbers mostly rise from one payload to the next: 9L and 11L in the market and
        // building actions, and 13 to 23 in the plain Payloads actions. Within one payload, no two
        // fields of the same type share a value.
        return List.of(
                new ExactVersionPayload(),
                new QuestSetupPayloads.Open(),
                new QuestSetupPayloads.Save(id(1), true, false, settings, false, true),
                new EncounterQuestPayloads.Action(id(2), 3),
                new FriendsQuestPayloads.Action(id(3), 7L, "survey"),
                new MarketPayloads.Action(id(4), 9L, MarketPayloads.Kind.TRADE, id(5), 2),
                new BuildingPayloads.Action(id(6), 11L, BuildingPayloads.Kind.RENAME, id(7), "Oakford", 12),
                new RewardPayloads.Action(id(8), "supplies"),
                new QuestTrackerPositionPayload(true),
                new Payloads.JournalActionPayload(2),
                new Payloads.QuestTrackerActionPayload(),
                new Payloads.ClientPreferencesPayload(true, false, true, false, 0.625f),
                new Payloads.EconomyActionPayload(13, "prosperity:market"),
                new Payloads.QuestMasterActionPayload(14, "daily:wheat", 2),
                new Payloads.QuestMasterPartyActionPayload(15, 16, id(17)),
                new Payloads.QuestMasterSessionPayload(18, true),
                new Payloads.PilgrimTradeActionPayload(19, "shelf"),
                new Payloads.PilgrimTradeSessionPayload(20, false),
                new Payloads.TradeRouteActionPayload(21, 22, 23),
                new ReputationPayloads.OpenPayload(),
                new ReputationPayloads.PagePayload(id(24), 2),
                new ReputationPayloads.ActionPayload(id(25), 26, id(27)),
                new VillageNetworkPayloads.NoticeBoardActionPayload(new BlockPos(28, 64, -29),
                        new VillageNetworkPayloads.IntroToken(30, id(31), id(32), 33), 5, 1),
                new VillageNetworkPayloads.NoticeBoardActionPayload(new BlockPos(1, 2, 3), null, 4, 0),
                new VillageNetworkPayloads.NoticeJourneyActionPayload(new BlockPos(34, 70, 35), 6),
                new VillageNetworkPayloads.RegionalDispatchActionPayload(36, 37, 38),
                new VillageNetworkPayloads.WayshrineTravelPayload(new BlockPos(-39, 80, 40), 41),
                new VillageNetworkPayloads.WayshrineRenamePayload(new BlockPos(42, 81, 43), "Old Stones"),
                new VillageNetworkPayloads.CaravanMasterActionPayload(44, 45, 46));
    }

    private static List<CustomPacketPayload> clientBound() {
        // These settings flip each boolean and choose other enum constants than the server-bound
        // settings.
        WorldQuestSettings settings = new WorldQuestSettings(false, VillageQuestServerConfig.AdventureProfile.RELAXED,
                true, VillageQuestServerConfig.CaravanVisualMode.HIDDEN);
        // The same View is sent by both the plain reputation view and the interaction payload. It
        // holds a case with an empty aid list and a selected case with one aid, so both empty and
        // non-empty nested lists are carried.
        ReputationViewService.View standing = new ReputationViewService.View(1, 2L, true, false, -20, 3, 4, false,
                true, 100, 5, 6,
                List.of(new ReputationViewService.VillageView(new VillageLifeState.VillageKey("minecraft:overworld", 350, -200), 12, true)),
                List.of(new ReputationViewService.CaseView(id(7), true, 8, 9, 10, 11, List.of())),
                new ReputationViewService.CaseView(id(12), false, 1, 1_200, 13, 14,
                        List.of(new ReputationViewService.AidView(0, 8, 32, 16))));
        // The node list is shared by the journal and the guild path payloads. The second node has
        // an empty stack and a zero count, so the encoding of empty values is also checked.
        List<Payloads.GuildPathNodeData> nodes = List.of(
                new Payloads.GuildPathNodeData("ledger", new ItemStack(Items.BOOK, 2), text("ledger"), text("ability"),
                        text("requirement"), 2),
                new Payloads.GuildPathNodeData("sigil", ItemStack.EMPTY, text("sigil"), text("ability2"),
                        text("requirement2"), 0));
        // The notice board and the regional dispatch each appear twice. One form is filled; the
        // other has null or empty parts: no intro data, an empty name, an empty stack, a zero
        // count and empty lists.
        return List.of(
                new ExactVersionPayload(),
                new QuestSetupPayloads.View(id(1), true, false, settings, false, true, 3),
                new UiTestTourPayload(),
                new EncounterQuestPayloads.View(id(2), true, text("name"), text("title"), text("dialogue"),
                        text("objective"), text("rules"), text("reward"), 5, 17, 9),
                new FriendsQuestPayloads.View(id(3), 4L, true, true, "lutte", 2, true, text("name"), text("title"),
                        text("dialogue"), List.of(text("objective")), text("reward"), List.of(text("notice")),
                        List.of(new FriendsQuestPayloads.Progress(new ItemStack(Items.WHEAT), 3, 9)),
                        List.of(new FriendsQuestPayloads.Option("claim", text("claim"), false)),
                        new FriendsQuestPayloads.Rewards(25L, 4.5, List.of(new ItemStack(Items.BREAD, 6)), true)),
                market(),
                building(),
                new RewardPayloads.View(id(4), "daily", List.of(
                        new RewardPayloads.Choice("work", List.of(text("work")), 12L, List.of(new ItemStack(Items.IRON_PICKAXE))),
                        new RewardPayloads.Choice("supplies", List.of(text("supplies")), 8L, List.of(new ItemStack(Items.BREAD, 16)))),
                        "supplies"),
                new VillageCheckPayload("minecraft:overworld", List.of(new VillageCheckPayload.Marker(
                        new BlockPos(5, 66, -7), BuildingScanner.Status.VALID, BuildingScanner.Role.INN, "Oakford",
                        List.of(new BuildingPayloads.Row(BuildingScanner.Check.SEATS, false, 3, 5, List.of(new BlockPos(1, 2, 3)))),
                        true)), id(5), false),
                new NpcSpeechPayload("minecraft:overworld", id(6), 7, 8L, 60, NpcSpeechPayload.Scope.NEARBY,
                        Component.literal("Rowan"), text("line")),
                new Payloads.JournalPayload(37, 12, 4, 2, 240L, 13, 8, 5, 18, 3,
                        true, false, true, false, true, false,
                        true, text("daily"), text("daily_progress"),
                        false, text("weekly"), text("weekly_progress"),
                        true, text("story"), text("story_progress"),
                        false, text("pilgrim"), text("pilgrim_progress"),
                        true, text("special"), text("special_progress"),
                        true, false, true, true, false, true, false, true,
                        nodes, text("hint"),
                        new Payloads.NetworkSummaryData(3, 1, 6, text("journey"), text("available"), text("description")),
                        List.of(new Payloads.NetworkVillageData(10_000, text("village"), text("trusted"), text("open"),
                                "stable", text("objective"), 50, 20, 12, true, id(7), List.of(text("guild")),
                                new Payloads.JournalVillageStats(4, 2, 3, 5))),
                        List.of(text("guild_none")),
                        List.of(new JournalActiveQuest(new TrackerEntry("special:encounter", "special", text("encounter"),
                                text("short")), List.of(text("detail")), 2))),
                new Payloads.QuestTrackerPayload(true, List.of(
                        new TrackerEntry("daily:wheat", "daily", text("wheat"), text("wheat_short")),
                        new TrackerEntry("weekly", "weekly", text("bakehouse"), text("bakehouse_short")))),
                new Payloads.EconomyPayload(8, 240L, List.of(text("village")), List.of(
                        new Payloads.EconomySectionData("prosperity", text("prosperity"), "prosperity_overview", List.of(
                                new Payloads.EconomyEntryData("prosperity:market", "project_market", text("market"),
                                        text("cost"), List.of(text("benefit"), text("next")), 90L, text("invest"), true, false))),
                        new Payloads.EconomySectionData("collection", text("collection"), "collection", List.of(
                                new Payloads.EconomyEntryData("collection:guild_banner", "prestige_guild_banner",
                                        text("banner"), text("cost2"), List.of(), 120L, text("buy"), false, true))))),
                new Payloads.TradeRouteMapPayload(9, text("map"), text("journey"),
                        List.of(new Payloads.TradeRouteNodeData(0, text("home"), 0, 0, true, true, 0),
                                new Payloads.TradeRouteNodeData(1, text("village"), 144, -48, false, true, 2)),
                        List.of(new Payloads.TradeRouteLineData(10_000, 1, text("route"), 3, text("active"),
                                text("available"), 84, 62, true, false, true, false, text("event"), text("event_detail"),
                                77L, text("cargo"), text("crew"), text("note"), "Rowan", "Mara", "Tobin", "Ash",
                                List.of(new Payloads.TradeRoutePointData(0, 0, true),
                                        new Payloads.TradeRoutePointData(144, -48, false)),
                                152L, 160L, 168L, 2L, 4, true)),
                        List.of(new Payloads.TradeRoutePointData(70, -20, true)),
                        List.of(text("storm")),
                        List.of(new Payloads.TradeRouteNodeData(2, text("shrine"), -300, 400, false, false, 1)),
                        List.of(text("legend"))),
                new Payloads.QuestMasterPayload(10, text("master"), List.of(
                        new Payloads.QuestMasterCategoryData("daily", text("daily"), 1),
                        new Payloads.QuestMasterCategoryData("story", text("story"), 0)),
                        List.of(new Payloads.QuestMasterEntryData("daily", "daily", text("wheat"), text("source"),
                                text("status"), true, text("note"), List.of(text("offer")), List.of(text("progress")),
                                List.of(text("reward")), 4, text("turn_in"), false, 2, text("cancel"), true, false)),
                        new Payloads.QuestMasterPartyData(true, false, text("party"),
                                List.of(new Payloads.QuestMasterPartyMemberData(id(11), text("Rowan"), true, false)),
                                List.of(new Payloads.QuestMasterPartyMemberData(id(12), text("Mara"), false, true))),
                        260L),
                new Payloads.PilgrimTradePayload(11, text("merchant"), 250L, 1_200,
                        List.of(new Payloads.PilgrimGoodsData("road_camp_kit", text("camp"), text("camp_detail"), 30L,
                                new ItemStack(Items.CAMPFIRE, 2))),
                        List.of(new Payloads.PilgrimContractData("fangs_by_the_hedgerow", text("fangs"), text("available"),
                                List.of(text("description")), List.of(text("spiders")), List.of(text("apple")),
                                text("accept"), true, new ItemStack(Items.IRON_SWORD)))),
                new Payloads.GuildPathPayload(-1, 240L, nodes),
                new ReputationPayloads.ViewPayload(standing),
                new ReputationPayloads.InteractionPayload(id(8), true, false, standing, List.of(
                        new ReputationPayloads.SupportView(id(9), new VillageLifeState.VillageKey("minecraft:the_nether", 7, -9),
                                true, false, true)), "screen.village-quest.reputation.status"),
                new VillageNetworkPayloads.NoticeBoardPayload(new BlockPos(10, 64, 11), text("village"),
                        VillageBondLevel.TRUSTED,
                        new VillageNetworkPayloads.IntroBoardData(new VillageNetworkPayloads.IntroToken(12, id(13), id(14), 1),
                                2, true, text("detail")),
                        List.of(new VillageNetworkPayloads.NoticeBoardOfferData(1, text("path_stone"),
                                new ItemStack(Items.COBBLESTONE), 16, 9, -1L, 3, true, false))),
                new VillageNetworkPayloads.NoticeBoardPayload(new BlockPos(1, 2, 3), Component.empty(),
                        VillageBondLevel.ALLIED, null, List.of()),
                new VillageNetworkPayloads.NoticeJourneyPayload(new BlockPos(15, 65, 16), text("village"), text("title"),
                        List.of(text("line1"), text("line2")), 3, true),
                new VillageNetworkPayloads.RegionalDispatchPayload(17, 64, 18, text("village"), text("status"),
                        text("route"), new ItemStack(Items.BREAD, 8), 8, false, true, List.of(
                                new VillageNetworkPayloads.RegionalDispatchOfferData(10_000, text("village2"),
                                        new ItemStack(Items.BREAD), 8, 4, 19))),
                new VillageNetworkPayloads.RegionalDispatchPayload(0, 64, 0, text("village"), text("status"),
                        text("route"), ItemStack.EMPTY, 0, true, false, List.of()));
    }

    /**
     * Two rows: the first has real ids and counts, the second uses MarketPayloads.NONE with 0L as
     * its first id and time. The sentinel value therefore goes through the codec alongside
     * ordinary ids.
     */
    private static MarketPayloads.View market() {
        // The six adjustment values are all different and include zero and negatives, so a field
        // read from the wrong position or with the wrong sign shows up.
        MarketPricePolicy.Adjustment adjustment = new MarketPricePolicy.Adjustment(3, 0, 6, -3, 9, -6);
        List<MarketPayloads.Row> rows = List.of(
                new MarketPayloads.Row("barrel", BuiltInRegistries.ITEM.getKey(Items.BARREL), 8, 2, 1, adjustment,
                        id(1), 8L, id(2), 5L),
                new MarketPayloads.Row("need_wheat", BuiltInRegistries.ITEM.getKey(Items.WHEAT), 32, 0, 4, adjustment,
                        MarketPayloads.NONE, 0L, id(3), 1L));
        // The view carries the COMMITTED feedback and 7200L as its last value, alongside several
        // different numbers, including a negative.
        return new MarketPayloads.View(id(24), 3L, true, true, "Tom", "Home", "Market", 2, 32L, 16, -3, 5, rows,
                MarketPayloads.Feedback.COMMITTED, 7200L);
    }

    /** The tour's council desk, with every part filled. */
    private static BuildingPayloads.View building() {
        // The two rows differ in check, flag, counts and positions. The first uses BlockPos.ZERO,
        // so an origin position is carried as well.
        List<BuildingPayloads.Row> rows = List.of(
                new BuildingPayloads.Row(BuildingScanner.Check.ENTRY, true, 1, 1, List.of(BlockPos.ZERO)),
                new BuildingPayloads.Row(BuildingScanner.Check.SEATS, false, 3, 5, List.of(new BlockPos(4, 5, 6))));
        // The same Stand is placed in both layout lists, so the two list fields are compared
        // element by element against one shared value.
        BuildingPayloads.Stand stand = new BuildingPayloads.Stand(0, new BlockPos(1, 64, 1), new BlockPos(1, 64, 2),
                new BlockPos(2, 64, 1), true);
        BuildingPayloads.MarketLayout layout = new BuildingPayloads.MarketLayout(0L, List.of(stand), List.of(stand), List.of(
                new BuildingPayloads.Travel(id(42), "Tom", "Home", "Oakford", "outbound", 1_200, false, false)));
        // The third deal uses -1L and -1, so negative values in these fields are carried as well.
        List<BuildingPayloads.Deal> deals = List.of(
                new BuildingPayloads.Deal(0L, 2, 0, false),
                new BuildingPayloads.Deal(0L, 0, 1, true),
                new BuildingPayloads.Deal(-1L, -1, 0, false));
        // The partner nests the deals list and a relation with its own string list, adding another
        // level for assertSameFields to walk.
        BuildingPayloads.Partner partner = new BuildingPayloads.Partner(id(44), "Home", 0L, deals, "active", true,
                new BuildingPayloads.Relation("trading", "improving", List.of("trade", "delivery"), "none", "none"));
        // The crisis repeats the Oakford and Home names used elsewhere in the view, with 2_400 and
        // 1 among its numbers.
        BuildingPayloads.Crisis crisis = new BuildingPayloads.Crisis(id(46), 0L, "Oakford", "Home", "open",
                "granary_pantry", 2_400, 1, 0, false);
        // The view includes an empty string field, zero times and counts, and every nested part:
        // rows, one choice, the layout, recognition, and diplomacy with its partner and crisis. A
        // missing or misordered part shows up under its own path.
        return new BuildingPayloads.View(id(36), 0L, true, new BlockPos(0, 64, 0),
                BuildingScanner.Role.COUNCIL, BuildingScanner.Range.BASIC, BuildingScanner.Status.VALID,
                id(38), 0L, id(40), 0L, true, false, 0, 0, false, "Oakford", rows,
                List.of(new BuildingPayloads.Choice(id(38), "Oakford")), "", layout,
                new BuildingPayloads.Recognition(0L, 0, List.of("population", "voices", "trade", "freight"), false),
                new BuildingPayloads.Diplomacy(0, 1, List.of(partner), false, crisis), true,
                BuildingPayloads.Binding.REGISTERED);
    }
}
