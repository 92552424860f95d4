package de.raldaro.caravan;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.DeliveryEconomy;
import de.raldaro.entity.CaravanPackMuleEntity;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.kingdom.KingdomAttackService;
import de.raldaro.kingdom.KingdomFreightService;
import de.raldaro.kingdom.KingdomStoryProgress;
import de.raldaro.kingdom.KingdomStoryService;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.Payloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.quest.EncounterEntityLifecycle;
import de.raldaro.registry.ModItems;
import de.raldaro.reputation.ReputationViewService;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A player's trade routes and their caravans, kept as records in the player's trade-route store:
 * a caravan is a trip with a departure tick, its cargo and its contract; it arrives after a time
 * that follows the route's length and comes back after the same time again. Nothing walks the road.
 *
 * <p>Actions of the route map ({@link Payloads.TradeRouteActionPayload}): 0 opens the map (a new
 * session), 1 pauses or resumes the route, 2 surveys it, 3 closes the map. Actions of the caravan
 * master ({@link VillageNetworkPayloads.CaravanMasterActionPayload}): 0 opens, 1 sends the stack in
 * the main hand as freight on the route, 3 closes. Both answer with the route map, whose lines carry
 * each route's caravan; the caravan master's opening also sends the player's standing.
 */
public final class TradeRouteService {
    private TradeRouteService() { }

    /** An attack on a caravan of one of the player's routes: the incident, the village it serves, where, and the route. */
    public record AttackOpportunity(UUID incident, UUID village, BlockPos position, UUID connection) { }

    private static final int ACTION_OPEN = 0;
    private static final int ACTION_PAUSE = 1;
    private static final int ACTION_SURVEY = 2;
    /**
     * Map and master actions share numbers: 1 pauses on the map and dispatches at the caravan
     * master, and the master flag tells them apart.
     */
    private static final int ACTION_DISPATCH = 1;
    private static final int ACTION_CLOSE = 3;

    /** A caravan covers four blocks a second, so one block takes five ticks; a trip takes at least ten seconds. */
    static final int TICKS_PER_BLOCK = 5;
    /**
     * 30 blocks give 150 ticks, raised to 200; 100 blocks give 500 ticks out and 1000 for the
     * round trip.
     */
    static final int MIN_TRAVEL_TICKS = 200;
    /** A survey of a route takes one minute. */
    static final int SURVEY_TICKS = 1_200;
    /** Monsters killed this near an attacked caravan count as help. */
    private static final double HELP_RADIUS = 32.0;
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Deliveries paid on active routes, counted per player.
     */
    private static final String CONTRACTS = "caravan_contracts_completed";
    private static final String MINIMAP_HIDDEN = "minimap_hidden";
    /**
     * Set once the player holds the ledger, whether just handed over or already carried.
     */
    private static final String LEDGER_ISSUED = "caravan_ledger.issued";

    /**
     * Open screen sessions per player, in memory only; both maps draw their numbers from one
     * counter.
     */
    private static final Map<UUID, Integer> MAP_SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> MASTER_SESSIONS = new HashMap<>();
    private static int nextSession = 1;
    // The running server, so the minimap preference can be read by player id alone.
    private static MinecraftServer server;

    // ---- queries ----

    /** Straight distance in blocks between the route's stored home and destination. */
    public static int routeTraversalDistanceBlocks(PlayerQuestData data, int index) {
        // Uses the route's stored path ends, so it changes only when the ends are captured again,
        // for example by a survey.
        return KingdomRouteEndpoints.pathHome(data, index).distance(KingdomRouteEndpoints.pathDestination(data, index));
    }

    public static int routeDestinationX(ServerLevel world, UUID owner, int index) {
        return TradeRouteData.routeInt(data(world.getServer(), owner), index, "x");
    }

    public static int routeDestinationZ(ServerLevel world, UUID owner, int index) {
        return TradeRouteData.routeInt(data(world.getServer(), owner), index, "z");
    }

    /** The first open incident on one of the player's routes, with the village the route serves. */
    public static Optional<AttackOpportunity> attackOpportunity(ServerPlayer player) {
        MinecraftServer current = player.level().getServer();
        // Read through the view, so a player without a record has no routes and no attack.
        PlayerQuestData data = QuestState.get(current).getPlayersView().get(player.getUUID());
        if (data == null) return Optional.empty();
        List<KingdomRouteConnections.Connection> connections = KingdomRouteConnections.read(
                LivingKingdomsState.get(current), VillageLifeState.get(current), player.getUUID(), data);
        // Routes are checked in index order and the first match wins.
        for (int i = 0; i < TradeRouteData.count(data); i++) {
            UUID incident = uuid(TradeRouteData.event(data, i));
            UUID id = TradeRouteData.connectionId(data, i);
            // Both the incident id and the route id must parse.
            if (incident == null || id == null) continue;
            Optional<KingdomRouteConnections.Connection> connection = connections.stream()
                    .filter(c -> c.id().equals(id)).findFirst();
            // A route the kingdom does not list is skipped.
            if (connection.isEmpty()) continue;
            return Optional.of(new AttackOpportunity(incident, connection.get().destination(), eventPosition(data, i), id));
        }
        return Optional.empty();
    }

    /** Road incidents keep other travellers away from where they happen. */
    public static boolean ambientConflict(ServerLevel world, BlockPos position) {
        // Only overworld positions can conflict.
        if (!world.dimension().identifier().toString().equals(OVERWORLD)) return false;
        for (PlayerQuestData data : QuestState.get(world.getServer()).getPlayersView().values()) {
            for (int i = 0; i < TradeRouteData.count(data); i++) {
                if (TradeRouteData.event(data, i) != null
                        && eventPosition(data, i).distSqr(position) <= 64.0 * 64.0) return true;
            }
        }
        return false;
    }

    /** A village's people: its villagers, a caravan's pack animal and the road story's caravan. */
    public static boolean socialVictim(ServerLevel world, LivingEntity victim) {
        return victim instanceof Villager || victim instanceof CaravanPackMuleEntity
                || victim.entityTags().contains("vq_trade_road_caravan");
    }

    /** Defaults to shown; the choice is kept in the player's trade-route store. */
    public static boolean isMinimapEnabled(UUID player) {
        PlayerQuestData data = server == null ? null : QuestState.get(server).getPlayersView().get(player);
        // Shown when the server is unknown, the player has no record, or the hidden flag is unset.
        return data == null || !data.hasTradeRouteFlag(MINIMAP_HIDDEN);
    }

    public static void setMinimapEnabled(ServerLevel world, ServerPlayer player, boolean enabled) {
        // Also records the server, so later minimap reads find it.
        server = world.getServer();
        QuestState state = QuestState.get(server);
        state.getPlayerData(player.getUUID()).setTradeRouteFlag(MINIMAP_HIDDEN, !enabled);
        state.setDirty();
    }

    // ---- the network ----

    /**
     * Binds the player's home to their story village (or the village they stand in) and opens
     * routes to the five nearest other villages that are not abandoned. A network that already
     * has a home is kept as it is.
     */
    public static void initializeProvisionalNetwork(ServerLevel world, ServerPlayer player) {
        MinecraftServer current = world.getServer();
        QuestState quests = QuestState.get(current);
        PlayerQuestData data = quests.getPlayerData(player.getUUID());
        // A network that has a home is never rebuilt here.
        if (TradeRouteData.hasHome(data)) return;
        LivingKingdomsState state = LivingKingdomsState.get(current);
        // The story village comes first; the village around the player serves only when the story
        // names none the kingdom knows.
        Optional<LivingKingdomsState.VillageView> home = Optional.ofNullable(KingdomStoryProgress.target(data))
                .flatMap(state::village);
        if (home.isEmpty()) {
            ShadowsTradeRoadEncounterService.VillageMarker marker =
                    ShadowsTradeRoadEncounterService.currentVillage(world, player.blockPosition());
            if (marker != null) home = state.byLegacy(new VillageLifeState.VillageKey(
                    world.dimension().identifier().toString(), marker.centerX(), marker.centerZ()));
        }
        // Without a home village nothing is written, so a later call can try again.
        if (home.isEmpty()) return;
        LivingKingdomsState.VillageView hub = home.get();
        VillageLifeState life = VillageLifeState.get(current);
        // Candidates are the other villages in the same dimension that are not abandoned, nearest
        // first by the squared distance between arrival points, at most five.
        List<LivingKingdomsState.VillageView> destinations = state.villages().stream()
                .filter(v -> !v.id().equals(hub.id())
                        && v.legacyKey().dimension().equals(hub.legacyKey().dimension())
                        && life.status(v.legacyKey()) != VillageLifeState.Status.ABANDONED)
                .sorted(Comparator.comparingDouble(v -> v.arrival().distSqr(hub.arrival())))
                .limit(TradeRouteData.MAX_ROUTES).toList();
        // The home is stored by its legacy anchor, the same way the routes store their
        // destinations.
        data.setTradeRouteInt("home_x", hub.legacyKey().anchorX());
        data.setTradeRouteInt("home_z", hub.legacyKey().anchorZ());
        data.setTradeRouteFlag("home_player_yard", false);
        for (int i = 0; i < destinations.size(); i++) {
            VillageLifeState.VillageKey key = destinations.get(i).legacyKey();
            // Each route gets a fresh random id; the kingdom and the attack lookups match routes
            // by it.
            data.setTradeRouteString(TradeRouteData.routeKey(i, "id"), UUID.randomUUID().toString());
            data.setTradeRouteInt(TradeRouteData.routeKey(i, "x"), key.anchorX());
            data.setTradeRouteInt(TradeRouteData.routeKey(i, "z"), key.anchorZ());
            // Every new route starts at quality 50 of 100.
            data.setTradeRouteInt(TradeRouteData.routeKey(i, "quality"), 50);
        }
        data.setTradeRouteInt("route_count", destinations.size());
        // Path ends are captured from the arrival points after every route field and the count are
        // stored.
        for (int i = 0; i < destinations.size(); i++)
            KingdomRouteEndpoints.captureValidated(data, i, hub.arrival(), destinations.get(i).arrival());
        // The home flag is set last, so a half-written network never counts as one.
        data.setTradeRouteFlag("home_bound", true);
        quests.setDirty();
        player.sendSystemMessage(Component.translatable("message.village-quest.trade_route.network_opened",
                hub.name(), destinations.size()));
        // Runs after the home flag is set, which the ledger check requires.
        backfillUnlockedLedger(world, player);
    }

    /** A player with a route network is owed the caravan ledger; it is handed over once, recorded in the guild archive. */
    public static void backfillUnlockedLedger(ServerLevel world, ServerPlayer player) {
        // Runs on every join, so the server is known before any screen asks for the minimap.
        server = world.getServer();
        QuestState quests = QuestState.get(server);
        PlayerQuestData data = quests.getPlayerData(player.getUUID());
        if (!TradeRouteData.hasHome(data) || data.hasTradeRouteFlag(LEDGER_ISSUED)) return;
        GuildArchiveService.ArchiveItem ledger = GuildArchiveService.ArchiveItem.CARAVAN_LEDGER;
        // A player who already carries their own valid ledger is marked as issued without a new
        // copy.
        if (!GuildArchiveService.hasValidInInventory(world, player, ledger)) {
            // issueInitial records the archive id even when the ledger does not fit, so a later
            // retry stamps the same id.
            ItemStack stack = GuildArchiveService.issueInitial(world, player, ledger, new ItemStack(ModItems.CARAVAN_LEDGER));
            // A full inventory keeps the ledger owed; the next join tries again.
            if (!player.getInventory().add(stack) || !stack.isEmpty()) return;
            player.inventoryMenu.broadcastChanges();
        }
        data.setTradeRouteFlag(LEDGER_ISSUED, true);
        quests.setDirty();
    }

    // ---- screens ----

    public static void handleMapAction(ServerPlayer player, Payloads.TradeRouteActionPayload payload) {
        handle(player, MAP_SESSIONS, payload.session(), payload.route(), payload.action(), false);
    }

    public static void handleMasterAction(ServerPlayer player, VillageNetworkPayloads.CaravanMasterActionPayload payload) {
        handle(player, MASTER_SESSIONS, payload.session(), payload.route(), payload.action(), true);
    }

    private static void handle(ServerPlayer player, Map<UUID, Integer> sessions, int session, int route, int action,
                               boolean master) {
        if (action == ACTION_OPEN) {
            // A new number per opening, so actions from an earlier screen of the same kind stop
            // matching.
            int opened = nextSession++;
            sessions.put(player.getUUID(), opened);
            sendMap(player, opened);
            // The caravan master shows the player's standing with the routes.
            if (master) ServerPlayNetworking.send(player, new ReputationPayloads.ViewPayload(
                    ReputationViewService.view(player.level().getServer(), player.getUUID())));
            return;
        }
        Integer current = sessions.get(player.getUUID());
        // Actions of another or a closed session are stale and dropped.
        if (current == null || current != session) return;
        if (action == ACTION_CLOSE) {
            sessions.remove(player.getUUID());
            return;
        }
        MinecraftServer running = player.level().getServer();
        PlayerQuestData data = data(running, player.getUUID());
        // No home means no route, and the index must lie within the stored count.
        boolean routeKnown = TradeRouteData.hasHome(data) && route >= 0 && route < TradeRouteData.count(data);
        // Routes change only in the overworld, by a player standing in it.
        if (routeKnown && TradeRouteWorldPolicy.canMutate(true, player.level().dimension() == Level.OVERWORLD)) {
            if (master && action == ACTION_DISPATCH) dispatch(player, data, route);
            else if (!master && action == ACTION_PAUSE) togglePause(data, route);
            else if (!master && action == ACTION_SURVEY) startSurvey(running, data, route);
            // Marked dirty even when the action changed nothing.
            QuestState.get(running).setDirty();
        }
        // Every action but closing answers with the map, also when it was refused.
        sendMap(player, session);
    }

    private static void togglePause(PlayerQuestData data, int route) {
        String key = TradeRouteData.routeKey(route, "stopped");
        // Pausing twice resumes the route.
        data.setTradeRouteFlag(key, !data.hasTradeRouteFlag(key));
    }

    /** One survey at a time; a player-yard home has no village anchor to survey. */
    private static void startSurvey(MinecraftServer running, PlayerQuestData data, int route) {
        // A second survey is refused while one runs, whichever route it is on.
        if (TradeRouteSurveyData.activeSurveyIndex(data) >= 0 || TradeRouteData.isPlayerYard(data)) return;
        TradeRouteSurveyData.setActiveSurveyIndex(data, route);
        // The start tick is stored as decimal text and read back through tickString.
        data.setTradeRouteString(TradeRouteData.routeKey(route, "survey_started"),
                Long.toString(running.overworld().getGameTime()));
    }

    /**
     * Sends the stack in the main hand along an active route with no caravan on the road. Packing
     * it is what the artifact journey's cargo deed watches.
     */
    private static void dispatch(ServerPlayer player, PlayerQuestData data, int route) {
        // One trip per route: a caravan on the road blocks a new dispatch.
        if (tripDeparture(data, route) >= 0) return;
        MinecraftServer running = player.level().getServer();
        if (KingdomRouteConnections.route(LivingKingdomsState.get(running), VillageLifeState.get(running),
                player.getUUID(), data, route).filter(KingdomRouteConnections.Connection::active).isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.village-quest.trade_route.unavailable"));
            return;
        }
        ItemStack cargo = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (cargo.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.village-quest.trade_route.no_cargo"));
            return;
        }
        // Numbers trips per route from 1; a negative stored value starts again at 1.
        int sequence = Math.max(0, TradeRouteData.routeInt(data, route, "trip_sequence")) + 1;
        UUID contract = UUID.randomUUID();
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_item"),
                BuiltInRegistries.ITEM.getKey(cargo.getItem()).toString());
        data.setTradeRouteInt(TradeRouteData.routeKey(route, "trip_count"), cargo.getCount());
        data.setTradeRouteInt(TradeRouteData.routeKey(route, "trip_sequence"), sequence);
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_contract"), contract.toString());
        data.setTradeRouteFlag(TradeRouteData.routeKey(route, "trip_delivered"), false);
        // The departure marks the trip as on the road, so it is written after the cargo fields.
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_departure"),
                Long.toString(running.overworld().getGameTime()));
        // The slot is replaced rather than the stack shrunk, so cargo still holds its count and
        // name for the message.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.inventoryMenu.broadcastChanges();
        player.sendSystemMessage(Component.translatable("message.village-quest.trade_route.dispatched",
                cargo.getCount(), cargo.getHoverName()));
        // Told after the trip is stored, with the same sequence and contract.
        ArtifactJourneyService.packed(running.overworld(), player, sequence, route, contract);
    }

    private static void sendMap(ServerPlayer player, int session) {
        ServerLevel world = player.level().getServer().overworld();
        MinecraftServer running = world.getServer();
        PlayerQuestData data = data(running, player.getUUID());
        List<Payloads.TradeRouteNodeData> nodes = new ArrayList<>();
        List<Payloads.TradeRouteLineData> lines = new ArrayList<>();
        List<Component> events = new ArrayList<>();
        List<Component> notes = new ArrayList<>();
        Component homeName = Component.translatable("screen.village-quest.trade_route.home");
        if (!TradeRouteData.hasHome(data)) {
            notes.add(Component.translatable("screen.village-quest.trade_route.no_home"));
        } else {
            int homeX = data.getTradeRouteInt("home_x");
            int homeZ = data.getTradeRouteInt("home_z");
            homeName = KingdomVillageService.name(world, homeX, homeZ, homeName);
            // Node 0 is the home; route i is node i + 1.
            nodes.add(new Payloads.TradeRouteNodeData(0, homeName, homeX, homeZ, true, true, 0));
            List<KingdomRouteConnections.Connection> connections = KingdomRouteConnections.read(
                    LivingKingdomsState.get(running), VillageLifeState.get(running), player.getUUID(), data);
            // Overworld game time, the clock the trip and survey ticks were stored in.
            long now = world.getGameTime();
            for (int i = 0; i < TradeRouteData.count(data); i++) {
                int x = TradeRouteData.routeInt(data, i, "x");
                int z = TradeRouteData.routeInt(data, i, "z");
                int trips = Math.max(0, TradeRouteData.routeInt(data, i, "trips"));
                Component name = KingdomVillageService.name(world, x, z,
                        Component.translatable("screen.village-quest.trade_route.village"));
                // Passes true once at least one trip on this route has come home.
                nodes.add(new Payloads.TradeRouteNodeData(i + 1, name, x, z, false, trips > 0, 0));
                String reason = reason(data, i, connections);
                boolean event = TradeRouteData.event(data, i) != null;
                if (event) events.add(Component.translatable("screen.village-quest.trade_route.event", name));
                long departure = tripDeparture(data, i);
                int travel = travelTicks(data, i);
                boolean onRoad = departure >= 0;
                Component cargo = Component.empty();
                if (onRoad) {
                    Item item = tripItem(data, i);
                    cargo = Component.translatable("screen.village-quest.trade_route.cargo",
                            TradeRouteData.routeInt(data, i, "trip_count"), new ItemStack(item).getHoverName());
                }
                // With departure 1000 and travel 200: outbound before 1200, then returning until
                // the tick ends the trip at 1400.
                String status = !onRoad ? "idle" : now < departure + travel ? "outbound" : "returning";
                lines.add(new Payloads.TradeRouteLineData(i, i, name, TradeRouteData.quality(data, i),
                        Component.translatable("screen.village-quest.trade_route.status." + status),
                        Component.translatable("screen.village-quest.trade_route.availability." + reason),
                        routeTraversalDistanceBlocks(data, i), TradeRouteData.quality(data, i),
                        TradeRouteData.isStopped(data, i), TradeRouteSurveyData.activeSurveyIndex(data) == i, event,
                        reason.equals("anchor_moved"),
                        event ? Component.translatable("screen.village-quest.trade_route.event", name) : Component.empty(),
                        Component.empty(), 0L, cargo, Component.empty(), Component.empty(), "", "", "", "",
                        List.of(new Payloads.TradeRoutePointData(homeX, homeZ, false),
                                new Payloads.TradeRoutePointData(x, z, false)),
                        onRoad ? departure : 0L, onRoad ? departure + travel : 0L, onRoad ? departure + 2L * travel : 0L,
                        trips, onRoad ? 1 : 0, TradeRouteData.isStopped(data, i)));
            }
        }
        ServerPlayNetworking.send(player, new Payloads.TradeRouteMapPayload(session,
                Component.translatable("screen.village-quest.trade_route.title"), homeName, nodes, lines, List.of(),
                events, VillageBondService.wayshrineDestinations(world, player.getUUID(), null), notes));
    }

    /** The reason the kingdom logic gives; for a route whose villages it does not know, the stored state alone. */
    private static String reason(PlayerQuestData data, int index, List<KingdomRouteConnections.Connection> connections) {
        UUID id = TradeRouteData.connectionId(data, index);
        for (KingdomRouteConnections.Connection connection : connections) {
            if (connection.id().equals(id)) return connection.reason();
        }
        // The fallback assumes both villages are active and the hub is available, so only a
        // survey, a pause or an incident can show.
        return TradeRouteAvailability.reason(TradeRouteData.isStopped(data, index),
                TradeRouteSurveyData.activeSurveyIndex(data) == index, TradeRouteData.event(data, index) != null,
                false, VillageLifeState.Status.ACTIVE, VillageLifeState.Status.ACTIVE).name().toLowerCase(Locale.ROOT);
    }

    // ---- ticks and events ----

    /** Once a second: surveys finish and caravans arrive and come home. */
    public static void onServerTick(MinecraftServer running) {
        server = running;
        ServerLevel world = running.overworld();
        long now = world.getGameTime();
        // Works only on game ticks divisible by 20, so an arrival, return or survey end can lag by
        // up to 19 ticks.
        if (now % 20 != 0) return;
        QuestState quests = QuestState.get(running);
        // A copy, so the player map may change while the services called below run.
        for (Map.Entry<UUID, PlayerQuestData> entry : List.copyOf(quests.getPlayersView().entrySet())) {
            PlayerQuestData data = entry.getValue();
            if (!TradeRouteData.hasHome(data)) continue;
            int survey = TradeRouteSurveyData.activeSurveyIndex(data);
            // A missing start reads as -1, so such a survey finishes on the next pass.
            if (survey >= 0 && now >= tickString(data, survey, "survey_started") + SURVEY_TICKS) {
                finishSurvey(running, data, survey);
                quests.setDirty();
            }
            for (int i = 0; i < TradeRouteData.count(data); i++) {
                long departure = tripDeparture(data, i);
                if (departure < 0) continue;
                // Recomputed on every pass from the stored ends, so a survey that moves them
                // shifts a running trip's arrival and return.
                int travel = travelTicks(data, i);
                // The delivered flag makes the arrival run once per trip.
                if (now >= departure + travel && !data.hasTradeRouteFlag(TradeRouteData.routeKey(i, "trip_delivered"))) {
                    arrive(world, entry.getKey(), data, i);
                    quests.setDirty();
                }
                // Arrival is handled before the end in the same pass, so a trip that reaches both
                // at once is still delivered or refunded first.
                if (now >= departure + 2L * travel) {
                    endTrip(data, i);
                    quests.setDirty();
                }
            }
        }
    }

    /**
     * The survey measures both ends where the kingdom knows them now and stores them as the
     * route's anchors; a route whose villages it does not know keeps its stored ends.
     */
    private static void finishSurvey(MinecraftServer running, PlayerQuestData data, int route) {
        // Cleared first, so the survey ends even when its route is gone or its ends cannot be
        // measured.
        TradeRouteSurveyData.setActiveSurveyIndex(data, -1);
        if (route >= TradeRouteData.count(data)) return;
        LivingKingdomsState state = LivingKingdomsState.get(running);
        TradeRouteGeometry.RoutePoint home = KingdomRouteEndpoints.surveyHome(state, data, OVERWORLD, route);
        TradeRouteGeometry.RoutePoint destination = KingdomRouteEndpoints.surveyDestination(state, data, OVERWORLD, route);
        // An end without a measured height leaves the stored anchors as they were.
        if (!home.hasHeight() || !destination.hasHeight()) return;
        KingdomRouteEndpoints.captureValidated(data, route, new BlockPos(home.x(), home.y(), home.z()),
                new BlockPos(destination.x(), destination.y(), destination.z()));
        TradeRouteSurveyData.complete(data, route, home.y(), destination.y());
    }

    /**
     * Freight reaching an active route is delivered: the kingdom, the story and the artifact
     * journey hear of it and the owner is paid. On a route that is no longer active the guild
     * books the cargo back to its owner.
     */
    private static void arrive(ServerLevel world, UUID owner, PlayerQuestData data, int route) {
        // Set before anything else, so neither payment nor refund is made twice for one trip.
        data.setTradeRouteFlag(TradeRouteData.routeKey(route, "trip_delivered"), true);
        MinecraftServer running = world.getServer();
        Item item = tripItem(data, route);
        // A negative stored count reads as 0, and addRefund then books nothing.
        int count = Math.max(0, TradeRouteData.routeInt(data, route, "trip_count"));
        int sequence = TradeRouteData.routeInt(data, route, "trip_sequence");
        boolean active = KingdomRouteConnections.route(LivingKingdomsState.get(running), VillageLifeState.get(running),
                owner, data, route).filter(KingdomRouteConnections.Connection::active).isPresent();
        ServerPlayer online = running.getPlayerList().getPlayer(owner);
        // An inactive route pays nothing and counts no contract; the cargo is booked back and
        // handed over at once if the owner is online.
        if (!active) {
            TradeGuildService.addRefund(data, item, count);
            if (online != null) TradeGuildService.deliverPendingRefund(world, online);
            return;
        }
        // The counter rises before the story hears of it, so the story receives a count that
        // includes this delivery.
        int completed = Math.max(0, data.getTradeRouteInt(CONTRACTS)) + 1;
        data.setTradeRouteInt(CONTRACTS, completed);
        KingdomFreightService.delivered(world, owner, route, sequence, item);
        KingdomStoryService.freightDelivered(world, owner, route, completed);
        ArtifactJourneyService.arrived(world, owner, route);
        UUID contract = uuid(data.getTradeRouteString(TradeRouteData.routeKey(route, "trip_contract")));
        if (contract != null) ArtifactJourneyService.delivered(world, owner, route, sequence, contract);
        // Paid by the cargo plus a bonus for the stored route length.
        int payment = DeliveryEconomy.freightBase(item, count, 1)
                + DeliveryEconomy.transportBonus(routeTraversalDistanceBlocks(data, route), false, false, false);
        CurrencyService.addBalance(world, owner, payment);
        if (online != null) online.sendSystemMessage(Component.translatable(
                "message.village-quest.trade_route.delivered", count, new ItemStack(item).getHoverName(),
                CurrencyService.formatBalance(payment)));
    }

    private static void endTrip(PlayerQuestData data, int route) {
        // The return clears the trip; trips counts every return, refunded trips included.
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_departure"), "");
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_item"), "");
        data.setTradeRouteInt(TradeRouteData.routeKey(route, "trip_count"), 0);
        data.setTradeRouteString(TradeRouteData.routeKey(route, "trip_contract"), "");
        data.setTradeRouteFlag(TradeRouteData.routeKey(route, "trip_delivered"), false);
        data.setTradeRouteInt(TradeRouteData.routeKey(route, "trips"),
                Math.max(0, TradeRouteData.routeInt(data, route, "trips")) + 1);
    }

    /** Routes have no entities of their own to use. */
    public static InteractionResult onEntityUse(ServerLevel world, ServerPlayer player, Entity entity) {
        return InteractionResult.PASS;
    }

    /** A monster killed near an attacked caravan is help for it; the incident is then over. */
    public static void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killed) {
        if (!(killed instanceof Monster)) return;
        Optional<AttackOpportunity> attack = attackOpportunity(player);
        if (attack.isEmpty()) return;
        BlockPos position = attack.get().position();
        // Measured from the centre of the event block in x and z; 32 blocks means a squared limit
        // of 1024.
        if (killed.distanceToSqr(position.getX() + 0.5, position.getY(), position.getZ() + 0.5) > HELP_RADIUS * HELP_RADIUS)
            return;
        // The incident is reported first, then cleared from every route with that id.
        KingdomAttackService.helped(world, player, attack.get().incident().toString());
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData data = quests.getPlayerData(player.getUUID());
        for (int i = 0; i < TradeRouteData.count(data); i++) {
            if (attack.get().connection().equals(TradeRouteData.connectionId(data, i)))
                data.setTradeRouteString(TradeRouteData.routeKey(i, "event"), "");
        }
        quests.setDirty();
    }

    /** Caravans are records, so a dying entity ends no trip. */
    public static void onCaravanDeath(ServerLevel world, LivingEntity entity) {
    }

    /** Removes attackers left in the world from an earlier session. */
    public static void despawnAll(ServerLevel world) {
        // Only entities carrying this tag are removed.
        EncounterEntityLifecycle.discardTagged(world, Set.of("vq_trade_route_attacker"));
    }

    public static void handleDisconnect(UUID player) {
        MAP_SESSIONS.remove(player);
        MASTER_SESSIONS.remove(player);
    }

    /** Drops what the runtime holds for this owner; its saved routes stay. */
    public static void removeOwnerRuntimes(ServerLevel world, UUID owner) {
        // The sessions are all this class holds per owner in memory.
        handleDisconnect(owner);
    }

    public static void resetRuntimeState() {
        MAP_SESSIONS.clear();
        MASTER_SESSIONS.clear();
        // Minimaps read as shown until the next tick or join sets the server again.
        server = null;
    }

    // ---- helpers ----

    private static PlayerQuestData data(MinecraftServer running, UUID owner) {
        return QuestState.get(running).getPlayerData(owner);
    }

    /** Outbound time of the route's caravan. */
    static int travelTicks(PlayerQuestData data, int route) {
        // Never below MIN_TRAVEL_TICKS: 10 blocks would give 50 ticks but take 200.
        return Math.max(MIN_TRAVEL_TICKS, routeTraversalDistanceBlocks(data, route) * TICKS_PER_BLOCK);
    }

    /** The tick the route's caravan left, or -1 when none is on the road. */
    private static long tripDeparture(PlayerQuestData data, int route) {
        return tickString(data, route, "trip_departure");
    }

    private static long tickString(PlayerQuestData data, int route, String field) {
        try {
            return Long.parseLong(data.getTradeRouteString(TradeRouteData.routeKey(route, field)));
        } catch (NumberFormatException unset) {
            // Game time is never negative, so -1 can stand for unset.
            return -1L;
        }
    }

    private static Item tripItem(PlayerQuestData data, int route) {
        Identifier id = Identifier.tryParse(data.getTradeRouteString(TradeRouteData.routeKey(route, "trip_item")));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        // An unset or unknown item reads as AIR.
        return item == null ? Items.AIR : item;
    }

    private static BlockPos eventPosition(PlayerQuestData data, int route) {
        return new BlockPos(TradeRouteData.routeInt(data, route, "event_x"), TradeRouteData.routeInt(data, route, "event_y"),
                TradeRouteData.routeInt(data, route, "event_z"));
    }

    private static UUID uuid(String raw) {
        // Null or blank reads as no id without trying to parse.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
