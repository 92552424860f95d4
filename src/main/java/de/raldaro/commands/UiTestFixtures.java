package de.raldaro.commands;

import de.raldaro.client.screen.WayshrineScreen;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.shrine.VillageBondLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sample data for the UI tour's village network screens: no world, server or player state is
 * read. Texts are the tour's sample keys, so every screen shows the same village and journey.
 */
public final class UiTestFixtures {
    /**
     * Fixed positions, so the board and wayshrine screens always point at the same blocks.
     */
    private static final BlockPos BOARD = new BlockPos(12, 64, -8);
    private static final BlockPos SHRINE = new BlockPos(4, 64, 20);

    private UiTestFixtures() {}

    /**
     * Every sample text sits under one key prefix; for example sample("village") resolves to
     * screen.village-quest.ui_tour.sample.village.
     */
    private static Component sample(String key) {
        return Component.translatable("screen.village-quest.ui_tour.sample." + key);
    }

    /**
     * The caravan master's view of one route in a state: "travel" has a caravan on the way,
     * "cargo" one loaded with bread, "incident" trouble on the road, "paused" the route paused.
     */
    public static Payloads.TradeRouteMapPayload caravan(String state) {
        // Any state other than the three named here, "travel" included, gives a plain caravan on
        // the way with no cargo, incident or pause.
        boolean cargo = state.equals("cargo");
        boolean incident = state.equals("incident");
        boolean paused = state.equals("paused");
        // Only "incident" fills the incident texts and the 600 value, and only "cargo" the cargo
        // line. "paused" zeroes the three long values after the point list and the count that
        // follows them.
        Payloads.TradeRouteLineData line = new Payloads.TradeRouteLineData(
                10_000,
                0,
                sample("journey"),
                2,
                sample(paused ? "locked" : "active"),
                sample(paused ? "locked" : "available"),
                152,
                80,
                false,
                false,
                incident,
                false,
                incident ? sample("journey") : Component.empty(),
                incident ? sample("description") : Component.empty(),
                incident ? 600L : 0L,
                cargo ? Component.translatable("screen.village-quest.trade_route.cargo", 16, new ItemStack(Items.BREAD).getHoverName())
                        : Component.empty(),
                sample("merchant"),
                sample("objective"),
                "Rowan",
                "Edda",
                "Ivo",
                "Mara",
                List.of(new Payloads.TradeRoutePointData(0, 0, false), new Payloads.TradeRoutePointData(144, -48, true)),
                paused ? 0L : 152L,
                paused ? 0L : 912L,
                paused ? 0L : 1_672L,
                3L,
                paused ? 0 : 1,
                paused);
        // The route's points run from 0,0 to 144,-48, the same coordinates as the homestead and
        // village nodes listed here. Only the one route line is filled; the remaining lists stay
        // empty.
        return new Payloads.TradeRouteMapPayload(0, Component.translatable("screen.village-quest.trade_route.title"),
                sample("journey"),
                List.of(new Payloads.TradeRouteNodeData(0, sample("homestead"), 0, 0, true, true, 0),
                        new Payloads.TradeRouteNodeData(1, sample("village"), 144, -48, false, true, 1)),
                List.of(line), List.of(), List.of(), List.of(), List.of());
    }

    /**
     * The notice journey at its stage for a state (NoticeJourneyLayout picks the buttons): welcome 0,
     * available 1, active 2, choice 3, ready 4, paused 6, away 7 and greeting 8 (the quest master);
     * the requests button shows once the journey is under way.
     */
    public static VillageNetworkPayloads.NoticeJourneyPayload journey(String state) {
        // An unknown state falls back to stage 0. That stage also swaps the journey title for the
        // welcome text.
        int stage = switch (state) {
            case "available" -> 1;
            case "active" -> 2;
            case "choice" -> 3;
            case "ready" -> 4;
            case "paused" -> 6;
            case "away" -> 7;
            case "greeting" -> 8;
            default -> 0;
        };
        // The last argument is stage >= 2, so the welcome (0) and available (1) stages hide the
        // requests button.
        return new VillageNetworkPayloads.NoticeJourneyPayload(BOARD, sample("village"),
                stage == 0 ? Component.translatable("screen.village-quest.notice_journey.welcome") : sample("journey"),
                List.of(sample("description"), sample("objective")), stage, stage >= 2);
    }

    /**
     * A board at a bond level: a known village shows the intro with two requests to take, a trusted
     * one has the first request taken, an allied one has it taken and ready to deliver.
     */
    public static VillageNetworkPayloads.NoticeBoardPayload noticeBoard(VillageBondLevel level) {
        // At KNOWN the active index is -1, meaning no request is taken. Trusted and allied
        // villages point at request 0.
        int active = level == VillageBondLevel.KNOWN ? -1 : 0;
        // Fixed UUIDs keep the intro token identical on every call.
        VillageNetworkPayloads.IntroBoardData intro = new VillageNetworkPayloads.IntroBoardData(
                new VillageNetworkPayloads.IntroToken(1, new UUID(50L, 51L), new UUID(10L, 20L), 1), active, false,
                sample("description"));
        // Only at ALLIED does the first offer's second count equal its 8 and its last flag turn
        // true, giving the "ready to deliver" state.
        return new VillageNetworkPayloads.NoticeBoardPayload(BOARD, sample("village"), level, intro, List.of(
                new VillageNetworkPayloads.NoticeBoardOfferData(0, sample("daily"), new ItemStack(Items.BREAD), 8,
                        level == VillageBondLevel.ALLIED ? 8 : 0, 12L, 4, true, level == VillageBondLevel.ALLIED),
                new VillageNetworkPayloads.NoticeBoardOfferData(1, sample("weekly"), new ItemStack(Items.OAK_LOG), 16, 0,
                        20L, 6, false, false)));
    }

    /**
     * A wayshrine with three destinations, the home shrine among them. Its owner may rename it; a
     * guest may only travel.
     */
    public static WayshrineScreen.WayshrineData wayshrine(boolean owner) {
        // The shrine's name follows the owner flag: owners see the homestead name and guests see
        // the village name.
        return new WayshrineScreen.WayshrineData(SHRINE, sample(owner ? "homestead" : "village"), owner, List.of(
                new Payloads.TradeRouteNodeData(0, sample("homestead"), 0, 0, true, true, 0),
                new Payloads.TradeRouteNodeData(1, sample("village"), 144, -48, false, true, 1),
                new Payloads.TradeRouteNodeData(2, sample("market"), -96, 112, false, false, 0)));
    }
}
