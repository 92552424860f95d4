package de.raldaro.shrine;

import de.raldaro.caravan.RegionalDispatchService;
import de.raldaro.content.block.GuildWayshrineBlock;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.Payloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.quest.QuestGuidanceService;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A player's bonds with villages. Each village met holds a slot in the player's trade-route store,
 * with the fields canonical_id, dimension, x, z, completions, level (bond level id plus one) and
 * type (bond type ordinal plus one); the trust records of VillageTradeTrustService live under the
 * same slot prefix.
 */
public final class VillageBondService {
    /** How many slots the player holds; slots are never removed. */
    static final String COUNT = "village_count";
    /** Notice journey stages (NoticeJourneyLayout): welcome, refresh, quest master; 7 is its dispatch tab's action. */
    private static final int WELCOME = 0, REFRESH = 5, QUEST_MASTER = 8, DISPATCH = 7;

    private VillageBondService() {}

    /** A bond's level and the progress toward the next one. */
    public record VillageBondView(VillageBondLevel level, int completions, int qualifiedTrades) {}

    /**
     * Plain concatenation of the slot prefix and the field, so that a prefix scan over
     * villageKey(i, "trust_trade_") finds exactly the keys of villageKey(i, "trust_trade_...").
     */
    public static String villageKey(int index, String field) {
        // For example, villageKey(3, "x") gives "village.3.x". The dot after the index keeps slot
        // 1's prefix from matching slot 10's keys.
        return "village." + index + "." + field;
    }

    public static int historicalVillageCount(PlayerQuestData data) {
        // Clamping stops a negative or oversized stored count from driving the slot loops past
        // 1024.
        return data == null ? 0 : Math.clamp(data.getTradeRouteInt(COUNT), 0, VillageContactService.MAX_CONTACTS);
    }

    /** The level's dimension id, e.g. "minecraft:overworld". */
    public static String dimensionKey(ServerLevel world) {
        return world.dimension().identifier().toString();
    }

    public static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    /** A blank stored dimension is read as the overworld, as slots written before dimensions were. */
    public static boolean matchesStoredDimension(PlayerQuestData data, String key, String dimension) {
        String stored = data.getTradeRouteString(key);
        // Dimension ids are compared exactly.
        return (stored.isBlank() ? "minecraft:overworld" : stored).equals(dimension);
    }

    /** The first slot holding the village's id, or -1. */
    static int index(PlayerQuestData data, UUID village) {
        // A null village ends the loop at once and gives -1. If an id appears in several slots,
        // the lowest one wins.
        for (int i = 0; village != null && i < historicalVillageCount(data); i++) {
            if (village.toString().equals(data.getTradeRouteString(villageKey(i, "canonical_id")))) return i;
        }
        return -1;
    }

    /** The first slot holding the village's id in the dimension, or -1. */
    static int index(PlayerQuestData data, UUID village, String dimension) {
        // Like index(data, village), but a slot in another dimension with the same id is skipped.
        for (int i = 0; village != null && i < historicalVillageCount(data); i++) {
            if (village.toString().equals(data.getTradeRouteString(villageKey(i, "canonical_id")))
                    && matchesStoredDimension(data, villageKey(i, "dimension"), dimension)) return i;
        }
        return -1;
    }

    /** KNOWN for a village without a slot, and for missing data. */
    public static VillageBondLevel knownBondLevel(PlayerQuestData data, UUID village) {
        int index = data == null ? -1 : index(data, village);
        return index < 0 ? VillageBondLevel.KNOWN : VillageBondProgression.snapshot(data, index).level();
    }

    static VillageBondView view(PlayerQuestData data, int index) {
        VillageBondProgress progress = VillageBondProgression.snapshot(data, index);
        return new VillageBondView(progress.level(), progress.actualCompletions(), progress.qualifiedTrades());
    }

    /** Talking to a villager makes its village a contact of the player. */
    public static void onVillagerContact(ServerLevel world, ServerPlayer player, Villager villager) {
        // Spectators never make contacts.
        if (world == null || player == null || villager == null || player.isSpectator()) return;
        ShadowsTradeRoadEncounterService.VillageMarker marker =
                ShadowsTradeRoadEncounterService.currentVillage(world, villager.blockPosition());
        if (marker != null) VillageContactService.establish(world, player.getUUID(), marker);
    }

    /** Only its owner breaks a registered wayshrine; every other block breaks freely. */
    public static boolean canBreakWayshrine(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        WayshrineState.Shrine shrine = wayshrine(world, pos);
        // A position with no registered shrine, or whose shrine block is gone, may be broken by
        // anyone.
        return shrine == null || shrine.owner().equals(player.getUUID());
    }

    /** The registered wayshrine at the position, or null when there is none or its block is gone. */
    private static WayshrineState.Shrine wayshrine(ServerLevel world, BlockPos pos) {
        // The block is checked first, so a registration whose block is gone counts as no shrine.
        if (!(world.getBlockState(pos).getBlock() instanceof GuildWayshrineBlock)) return null;
        return WayshrineState.get(world.getServer()).at(dimensionKey(world), pos).orElse(null);
    }

    /** The player's wayshrines in the level but the one at the position, as destinations (index in this list). */
    public static List<Payloads.TradeRouteNodeData> wayshrineDestinations(ServerLevel world, UUID player,
            BlockPos except) {
        // The destination index is the position in this list. handleTravel calls owned() with the
        // same arguments to resolve it.
        List<WayshrineState.Shrine> shrines = WayshrineState.get(world.getServer())
                .owned(player, dimensionKey(world), except);
        return IntStream.range(0, shrines.size()).mapToObj(i -> new Payloads.TradeRouteNodeData(i,
                shrines.get(i).displayName(), shrines.get(i).pos().getX(), shrines.get(i).pos().getZ(), false, true, 0))
                .toList();
    }

    /** Sends the wayshrine's view: its name, whether the player owns it, and the player's other shrines. */
    public static void openWayshrine(ServerPlayer player, BlockPos pos) {
        WayshrineState.Shrine shrine = wayshrine(player.level(), pos);
        // A client that cannot receive this payload gets nothing.
        if (shrine != null && ServerPlayNetworking.canSend(player, VillageNetworkPayloads.WayshrinePayload.ID))
            ServerPlayNetworking.send(player, new VillageNetworkPayloads.WayshrinePayload(pos, shrine.displayName(),
                    shrine.owner().equals(player.getUUID()),
                    wayshrineDestinations(player.level(), player.getUUID(), pos)));
    }

    /**
     * Opens the notice journey at the village notice board at the position: the board's village
     * becomes a contact, and the journey view is sent.
     */
    public static void openNoticeJourney(ServerPlayer player, BlockPos board) {
        if (player == null || board == null) return;
        ShadowsTradeRoadEncounterService.VillageMarker marker =
                ShadowsTradeRoadEncounterService.currentVillage(player.level(), board);
        // The contact is made before the journey is sent, so a newly met village already has a
        // context.
        if (marker != null) VillageContactService.establish(player.level(), player.getUUID(), marker);
        sendNoticeJourney(player, board);
    }

    /**
     * Intro actions (3 accept, 4 cancel, 5 deliver, 6 replace a lost contact) go to the intro
     * requests at the payload's board; the board view is sent again afterwards.
     */
    public static void handleNoticeBoardAction(ServerPlayer player,
            VillageNetworkPayloads.NoticeBoardActionPayload payload) {
        if (player == null || payload == null) return;
        int action = payload.action();
        // Any action outside 3..6 only resends the board.
        if (action >= 3 && action <= 6) VillageIntroRequestService.handleBoardAction(player, payload.board(), payload);
        sendNoticeBoard(player, payload.board());
    }

    /**
     * The board's village and the player's bond with it, the intro part and its requests. Nothing
     * is sent for a board that is not in a village the player knows, unless a lost contact may be
     * replaced there.
     */
    private static void sendNoticeBoard(ServerPlayer player, BlockPos board) {
        VillageNoticeContext context = VillageNoticeBoardService
                .localContext(player.level(), player, board).orElse(null);
        VillageNetworkPayloads.IntroBoardData intro = VillageIntroRequestService.boardData(player, board, context);
        // A board outside a known village is still shown when intro data exists, for example to
        // replace a lost contact.
        if (context == null && intro == null) return;
        // No requests are offered without a village context, without intro data, or while a
        // contact is being replaced.
        List<VillageNetworkPayloads.NoticeBoardOfferData> offers = context == null || intro == null
                || intro.replacement() ? List.of() : VillageIntroRequestService.boardOffers(player, context);
        if (ServerPlayNetworking.canSend(player, VillageNetworkPayloads.NoticeBoardPayload.ID))
            ServerPlayNetworking.send(player, new VillageNetworkPayloads.NoticeBoardPayload(board,
                    villageName(player.level(), context), context == null ? VillageBondLevel.KNOWN
                    : context.bond().level(), intro, offers));
    }

    private static Component villageName(ServerLevel world, VillageNoticeContext context) {
        return context == null ? Component.empty() : LivingKingdomsState.get(world.getServer())
                .village(context.villageId()).map(village -> Component.literal(village.name()))
                .orElse(Component.empty());
    }

    /** Action 7 (the dispatch tab) opens the regional dispatch; any other is answered with the journey. */
    public static void handleNoticeJourneyAction(ServerPlayer player,
            VillageNetworkPayloads.NoticeJourneyActionPayload payload) {
        if (player == null || payload == null) return;
        if (payload.action() == DISPATCH) RegionalDispatchService.handleAction(player,
                new VillageNetworkPayloads.RegionalDispatchActionPayload(0, 0, 0));
        else sendNoticeJourney(player, payload.board());
    }

    /**
     * The journey at the board from the player's single current step (QuestGuidanceService): a
     * daily or story step leads to the quest master (stage 8), the welcome or a contact before it
     * is the welcome (stage 0), and any other village step is a refresh under the village's name.
     * With no village step left, the step of the player's active or available story arc leads to
     * the quest master, and so does no arc at all (its dailies and weekly wait there). The step's
     * action is the text; the requests button shows when the board has intro requests for the
     * player. Nothing is sent for a board outside a village the player knows.
     */
    private static void sendNoticeJourney(ServerPlayer player, BlockPos board) {
        VillageNoticeContext context = VillageNoticeBoardService
                .localContext(player.level(), player, board).orElse(null);
        if (context == null) return;
        PlayerQuestData data = data(player.level(), player.getUUID());
        QuestGuidanceService.QuestNextStep step = QuestGuidanceService.villageJourney(data,
                LivingKingdomsState.get(player.level().getServer()), VillageLifeState.get(player.level().getServer()));
        boolean villageDone = step == null;
        // The village steps are finished, so the story arc decides. A null result here still leads
        // to the quest master.
        if (villageDone) step = QuestGuidanceService.lockedStory(player.level(), player, null);
        String id = step == null ? "" : step.id();
        // && binds tighter than ||. "village:contact" gives the welcome stage only while the
        // welcome is not completed, and "village:welcome" always gives it.
        int stage = villageDone || id.startsWith("daily:") || id.startsWith("story:") ? QUEST_MASTER
                : id.equals("village:welcome")
                        || id.equals("village:contact") && !VillageWelcomeService.isCompleted(data) ? WELCOME : REFRESH;
        Component village = villageName(player.level(), context);
        if (ServerPlayNetworking.canSend(player, VillageNetworkPayloads.NoticeJourneyPayload.ID))
            ServerPlayNetworking.send(player, new VillageNetworkPayloads.NoticeJourneyPayload(board, village,
                    stage == WELCOME ? Component.translatable("screen.village-quest.notice_journey.welcome") : village,
                    step == null ? List.of() : List.of(step.action()), stage,
                    VillageIntroRequestService.boardData(player, board, context) != null));
    }

    /**
     * From within eight blocks of a wayshrine to one of the player's other shrines (its index in the destinations)
     * that still stands: the player is moved onto it, and its view is sent.
     */
    public static void handleTravel(ServerPlayer player, VillageNetworkPayloads.WayshrineTravelPayload payload) {
        ServerLevel world = player.level();
        BlockPos from = payload.shrine();
        List<WayshrineState.Shrine> destinations = WayshrineState.get(world.getServer())
                .owned(player.getUUID(), dimensionKey(world), from);
        // 64.0 is 8 blocks squared, measured from the shrine block's centre. The destination index
        // is range-checked before the list lookup.
        if (wayshrine(world, from) == null || payload.destination() < 0 || payload.destination() >= destinations.size()
                || player.distanceToSqr(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5) > 64.0) return;
        BlockPos to = destinations.get(payload.destination()).pos();
        // The destination's block must still stand, not just its registration.
        if (wayshrine(world, to) == null) return;
        // The player lands centred one block above the shrine's position.
        player.teleportTo(to.getX() + 0.5, to.getY() + 1, to.getZ() + 0.5);
        openWayshrine(player, to);
    }

    /** Its owner renames a wayshrine to the trimmed name, unless that is blank; the view is sent again. */
    public static void handleRename(ServerPlayer player, VillageNetworkPayloads.WayshrineRenamePayload payload) {
        WayshrineState.Shrine shrine = wayshrine(player.level(), payload.shrine());
        // The name is stripped before the blank check, so a whitespace-only name is refused.
        String name = payload.name().strip();
        if (shrine != null && shrine.owner().equals(player.getUUID()) && !name.isEmpty())
            WayshrineState.get(player.level().getServer()).put(new WayshrineState.Shrine(shrine.dimension(),
                    shrine.pos(), shrine.owner(), name));
        // The view is sent again even when the rename is refused.
        openWayshrine(player, payload.shrine());
    }
}
