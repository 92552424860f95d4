/*
 * Stores and resolves the two end points of each trade route. Path endpoints come from anchors
 * captured per slot and fall back to a yard anchor or to the stored home and destination
 * coordinates. Survey endpoints come from the live village arrival point and fall back to the path
 * ones. requiresResurvey compares the two pairs, so anchors written by captureValidated are what
 * later live positions are checked against.
 */
package de.raldaro.caravan;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.village.VillageLifeState;

import net.minecraft.core.BlockPos;

/** Stored and live endpoints of trade routes. */
final class KingdomRouteEndpoints {
    private KingdomRouteEndpoints() { }

    /**
     * Rejects a slot index outside the stored count or MAX_ROUTES and any endpoint outside the
     * coordinate limits; both positions are checked before either is written, so a failure leaves
     * no partial anchor.
     */
    static void captureValidated(PlayerQuestData d, int i, BlockPos home, BlockPos destination) {
        if (d == null || i < 0 || i >= Math.min(TradeRouteData.MAX_ROUTES,
                d.getTradeRouteInt("route_count")) || !valid(home) || !valid(destination))
            throw new IllegalArgumentException("Invalid validated route endpoints");
        write(d, i, "anchor_home", home);
        write(d, i, "anchor_destination", destination);
    }

    /**
     * Fallback order is the captured anchor, then the physical yard anchor, then home_x and
     * home_z, with a Y added only when the slot has v2 geometry.
     */
    static TradeRouteGeometry.RoutePoint pathHome(PlayerQuestData d, int i) {
        TradeRouteGeometry.RoutePoint captured = read(d, i, "anchor_home");
        if (captured != null) return captured;
        BlockPos yard = TradeRouteData.physicalHomeAnchor(d);
        if (yard != null) return point(yard);
        int x = d.getTradeRouteInt("home_x");
        int z = d.getTradeRouteInt("home_z");
        return TradeRouteSurveyData.hasV2Geometry(d, i) ? new TradeRouteGeometry.RoutePoint(x, TradeRouteSurveyData.routeHomeElevation(d, i), z)
                : new TradeRouteGeometry.RoutePoint(x, z);
    }

    /**
     * Same order as pathHome, but without the yard step.
     */
    static TradeRouteGeometry.RoutePoint pathDestination(PlayerQuestData d, int i) {
        TradeRouteGeometry.RoutePoint captured = read(d, i, "anchor_destination");
        if (captured != null) return captured;
        int x = TradeRouteData.routeInt(d, i, "x");
        int z = TradeRouteData.routeInt(d, i, "z");
        return TradeRouteSurveyData.hasV2Geometry(d, i) ? new TradeRouteGeometry.RoutePoint(x,
                TradeRouteSurveyData.routeDestinationElevation(d, i), z) : new TradeRouteGeometry.RoutePoint(x, z);
    }

    static TradeRouteGeometry.RoutePoint surveyHome(LivingKingdomsState state, PlayerQuestData d, String dimension, int i) {
        // For a player yard, the physical anchor stands in for a village arrival; without one, the
        // path home is used.
        if (TradeRouteData.isPlayerYard(d)) {
            BlockPos yard = TradeRouteData.physicalHomeAnchor(d);
            return yard == null ? pathHome(d, i) : point(yard);
        }
        // When no arrival point is found for the stored home key, this falls back to pathHome.
        return KingdomVillageService.arrival(state, new VillageLifeState.VillageKey(dimension, d.getTradeRouteInt("home_x"),
                d.getTradeRouteInt("home_z"))).map(KingdomRouteEndpoints::point).orElseGet(() -> pathHome(d, i));
    }

    static TradeRouteGeometry.RoutePoint surveyDestination(LivingKingdomsState state, PlayerQuestData d, String dimension, int i) {
        return KingdomVillageService.arrival(state, new VillageLifeState.VillageKey(dimension, TradeRouteData.routeInt(d, i, "x"),
                TradeRouteData.routeInt(d, i, "z"))).map(KingdomRouteEndpoints::point).orElseGet(() -> pathDestination(d, i));
    }

    /** True when the live survey endpoints no longer match the route's stored path endpoints. */
    static boolean requiresResurvey(LivingKingdomsState state, PlayerQuestData d, String dimension, int i) {
        return !surveyHome(state, d, dimension, i).equals(pathHome(d, i))
                || !surveyDestination(state, d, dimension, i).equals(pathDestination(d, i));
    }

    private static TradeRouteGeometry.RoutePoint point(BlockPos p) { return new TradeRouteGeometry.RoutePoint(p.getX(), p.getY(), p.getZ()); }
    /**
     * Returns null when the flag is unset or the stored coordinates fall outside the limits, which
     * lets callers use their fallbacks.
     */
    private static TradeRouteGeometry.RoutePoint read(PlayerQuestData d, int route, String suffix) {
        String key = TradeRouteData.routeKey(route, suffix);
        if (!d.hasTradeRouteFlag(key)) return null;
        BlockPos position = new BlockPos(d.getTradeRouteInt(key + "_x"), d.getTradeRouteInt(key + "_y"),
                d.getTradeRouteInt(key + "_z"));
        return valid(position) ? point(position) : null;
    }
    private static void write(PlayerQuestData d, int route, String suffix, BlockPos p) {
        String key = TradeRouteData.routeKey(route, suffix);
        d.setTradeRouteInt(key + "_x", p.getX()); d.setTradeRouteInt(key + "_y", p.getY());
        // The flag marks the anchor as present; read ignores the coordinates without it.
        d.setTradeRouteInt(key + "_z", p.getZ()); d.setTradeRouteFlag(key, true);
    }
    /**
     * Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative and passing
     * the check. The limits are ±30,000,000 horizontally and ±4,096 vertically.
     */
    private static boolean valid(BlockPos p) { return p != null && Math.abs((long) p.getX()) <= 30_000_000L
            && Math.abs((long) p.getZ()) <= 30_000_000L && Math.abs((long) p.getY()) <= 4_096L; }
}
