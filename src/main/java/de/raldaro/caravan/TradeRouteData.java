package de.raldaro.caravan;

import de.raldaro.data.PlayerQuestData;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Accessors of the routes kept in a player's trade-route store: the home under {@code home_*}, up
 * to five routes under {@link #routeKey(int, String)}, and the count under {@code route_count}.
 */
public final class TradeRouteData {
    private TradeRouteData() { }

    /**
     * Route indexes run from 0 to 4.
     */
    public static final int MAX_ROUTES = 5;

    /** Plain concatenation, so routeKey(i, "a") + "_x" equals routeKey(i, "a_x"). */
    public static String routeKey(int index, String field) {
        // For example routeKey(2, "x") is "route_2_x".
        return "route_" + index + "_" + field;
    }

    public static boolean hasHome(PlayerQuestData d) {
        return d.hasTradeRouteFlag("home_bound");
    }

    /** A home bound to the player's own yard rather than to a village. */
    public static boolean isPlayerYard(PlayerQuestData d) {
        return d.hasTradeRouteFlag("home_player_yard");
    }

    /** The yard's stored block position; null for a village home or when none was stored. */
    public static BlockPos physicalHomeAnchor(PlayerQuestData d) {
        // A village home never has an anchor, even when the anchor flag is set.
        if (!isPlayerYard(d) || !d.hasTradeRouteFlag("home_anchor")) return null;
        return new BlockPos(d.getTradeRouteInt("home_anchor_x"), d.getTradeRouteInt("home_anchor_y"),
                d.getTradeRouteInt("home_anchor_z"));
    }

    /** The route's id, or null when it is missing or unreadable. */
    public static UUID connectionId(PlayerQuestData d, int index) {
        String raw = d.getTradeRouteString(routeKey(index, "id"));
        // Blank reads as no id without trying to parse.
        if (raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    public static int routeInt(PlayerQuestData d, int index, String field) {
        return d.getTradeRouteInt(routeKey(index, field));
    }

    /** Paused by its owner. */
    public static boolean isStopped(PlayerQuestData d, int index) {
        return d.hasTradeRouteFlag(routeKey(index, "stopped"));
    }

    /** The incident id of the route's open event, or null when the road is quiet. */
    public static String event(PlayerQuestData d, int index) {
        String event = d.getTradeRouteString(routeKey(index, "event"));
        return event.isBlank() ? null : event;
    }

    /** Road quality 0..100. */
    public static int quality(PlayerQuestData d, int index) {
        // Stored values outside the range are clamped: 140 reads as 100, -5 as 0.
        return Math.max(0, Math.min(100, routeInt(d, index, "quality")));
    }

    /** The stored route count, read as 0..5. */
    static int count(PlayerQuestData d) {
        // A stored 7 reads as 5, so routes past index 4 are never read; a negative count reads as
        // 0.
        return Math.max(0, Math.min(MAX_ROUTES, d.getTradeRouteInt("route_count")));
    }
}
