/*
 * Turns the trade-route slots stored in each player's quest data into Connection records between
 * kingdom villages, each labelled with the reason the route is or isn't usable. The server-wide
 * read gathers every player's list. The per-player read resolves home and destination villages by
 * legacy overworld coordinates, drops ambiguous or unresolvable slots, and asks
 * TradeRouteAvailability and KingdomRouteEndpoints for the reason. route picks one slot's
 * connection out of that list by id, and permanentlyMissing tells whether an id is absent from
 * slots that all carry ids.
 */
package de.raldaro.caravan;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

public final class KingdomRouteConnections {
    private KingdomRouteConnections() { }

    /** True only when every stored route slot has an id and none of them is the given id. */
    public static boolean permanentlyMissing(PlayerQuestData data, UUID id) {
        if (data == null || id == null || !TradeRouteData.hasHome(data)) return false;
        int count = data.getTradeRouteInt("route_count");
        // An out-of-range stored count means absence can't be proven from the slots, so the answer
        // is false rather than true.
        if (count < 0 || count > TradeRouteData.MAX_ROUTES) return false;
        for (int i = 0; i < count; i++) {
            UUID current = TradeRouteData.connectionId(data, i);
            if (current == null || current.equals(id)) return false;
        }
        return true;
    }

    /** A route between a home village and a destination village, with its availability reason. */
    public record Connection(UUID owner, UUID id, UUID home, UUID destination, String reason, int distance,
                             int quality) {
        /**
         * Convenience constructor that defaults distance to 0 and quality to 50.
         */
        public Connection(UUID owner, UUID id, UUID home, UUID destination, String reason) {
            this(owner, id, home, destination, reason, 0, 50);
        }
        public boolean active() { return reason.equals("active"); }
        /**
         * Order-insensitive: true when the two ids match home and destination either way round.
         */
        public boolean joins(UUID a, UUID b) { return home.equals(a) && destination.equals(b)
                || home.equals(b) && destination.equals(a); }
    }

    public static Optional<Connection> route(LivingKingdomsState state, VillageLifeState life, UUID owner,
                                             PlayerQuestData data, int index) {
        // The index is bounded by both the slot cap and the stored count, so a stored count above
        // MAX_ROUTES is clamped to MAX_ROUTES.
        if (data == null || index < 0 || index >= Math.min(TradeRouteData.MAX_ROUTES,
                data.getTradeRouteInt("route_count"))) return Optional.empty();
        UUID id = TradeRouteData.connectionId(data, index);
        // Rebuilds the whole list and matches by id, so a slot that read filters out (duplicate
        // id, unresolved village, player yard) yields empty.
        return id == null ? Optional.empty()
                : read(state, life, owner, data).stream().filter(c -> c.id().equals(id)).findFirst();
    }

    /** Reads the connections of one player's routes; routes sharing a duplicate id are left out. */
    public static List<Connection> read(LivingKingdomsState state, VillageLifeState life, UUID owner,
                                        PlayerQuestData data) {
        // Without village life state there are no statuses to judge availability, so nothing is
        // returned.
        return life == null ? List.of() : read(state, owner, data, life::status);
    }

    static List<Connection> read(LivingKingdomsState state, UUID owner, PlayerQuestData data,
                                 Function<VillageLifeState.VillageKey, VillageLifeState.Status> status) {
        if (state == null || owner == null || data == null || !TradeRouteData.hasHome(data)
                || TradeRouteData.isPlayerYard(data)) return List.of();
        String dimension = "minecraft:overworld";
        Optional<LivingKingdomsState.VillageView> home = state.byLegacy(new VillageLifeState.VillageKey(dimension,
                data.getTradeRouteInt("home_x"), data.getTradeRouteInt("home_z")));
        if (home.isEmpty()) return List.of();
        ArrayList<Connection> result = new ArrayList<>();
        java.util.HashMap<UUID, Integer> occurrences = new java.util.HashMap<>();
        // Negative stored counts clamp to 0 and large ones to MAX_ROUTES.
        int count = Math.min(TradeRouteData.MAX_ROUTES, Math.max(0, data.getTradeRouteInt("route_count")));
        // The first pass counts how often each id appears so the second pass can skip every copy
        // of a repeated id; for example, slots holding A, B, A give A→2 and B→1, and only B is
        // kept.
        for (int i = 0; i < count; i++) {
            UUID id = TradeRouteData.connectionId(data, i);
            if (id != null) occurrences.merge(id, 1, Integer::sum);
        }
        for (int i = 0; i < count; i++) {
            UUID id = TradeRouteData.connectionId(data, i);
            // Missing provenance is not inferred, and a duplicate id is ambiguous history rather than two connections.
            if (id == null || id.equals(new UUID(0L, 0L)) || occurrences.getOrDefault(id, 0) != 1)
                continue;
            Optional<LivingKingdomsState.VillageView> target = state.byLegacy(new VillageLifeState.VillageKey(dimension,
                    TradeRouteData.routeInt(data, i, "x"), TradeRouteData.routeInt(data, i, "z")));
            // Skips destinations that don't resolve and routes that resolve back to the home
            // village.
            if (target.isEmpty() || target.get().id().equals(home.get().id())) continue;
            TradeRouteAvailability.Reason reason = TradeRouteAvailability.reason(
                    TradeRouteData.isStopped(data, i), TradeRouteSurveyData.activeSurveyIndex(data) == i,
                    TradeRouteData.event(data, i) != null, false, status.apply(home.get().legacyKey()),
                    status.apply(target.get().legacyKey()));
            // An otherwise usable route whose live endpoints differ from its stored path is
            // reported as ANCHOR_MOVED, while settlement suspensions and a running survey keep
            // their own reason.
            if (!reason.suspendsForSettlement() && reason != TradeRouteAvailability.Reason.SURVEY_IN_PROGRESS
                    && KingdomRouteEndpoints.requiresResurvey(state, data, dimension, i))
                reason = TradeRouteAvailability.Reason.ANCHOR_MOVED;
            result.add(new Connection(owner, id, home.get().id(), target.get().id(),
                    reason.name().toLowerCase(Locale.ROOT), TradeRouteService.routeTraversalDistanceBlocks(data, i),
                    TradeRouteData.quality(data, i)));
        }
        return List.copyOf(result);
    }

    /**
     * Loads each state once and concatenates every player's connections into an immutable list.
     */
    public static List<Connection> read(MinecraftServer server) {
        ArrayList<Connection> result = new ArrayList<>();
        LivingKingdomsState state = LivingKingdomsState.get(server);
        VillageLifeState life = VillageLifeState.get(server);
        QuestState.get(server).getPlayersView().forEach((owner, data) ->
                result.addAll(read(state, life, owner, data)));
        return List.copyOf(result);
    }
}
