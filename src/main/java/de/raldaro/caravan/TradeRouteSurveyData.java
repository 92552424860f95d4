package de.raldaro.caravan;

import de.raldaro.data.PlayerQuestData;

/** The survey of a route: which route is being surveyed and the heights it measured. */
public final class TradeRouteSurveyData {
    private TradeRouteSurveyData() { }

    // Stored as index + 1, so the store's default 0 reads as "no survey".
    private static final String ACTIVE = "survey_active";

    /** The route being surveyed, or -1. */
    public static int activeSurveyIndex(PlayerQuestData d) {
        return d.getTradeRouteInt(ACTIVE) - 1;
    }

    static void setActiveSurveyIndex(PlayerQuestData d, int index) {
        // A negative index clears the survey. Any other index is stored one higher, so route 0 is
        // stored as 1 and route 2 as 3.
        d.setTradeRouteInt(ACTIVE, index < 0 ? 0 : index + 1);
    }

    /** True once a survey has measured both end heights of the route. */
    public static boolean hasV2Geometry(PlayerQuestData d, int index) {
        return d.hasTradeRouteFlag(TradeRouteData.routeKey(index, "geometry_v2"));
    }

    public static int routeHomeElevation(PlayerQuestData d, int index) {
        return TradeRouteData.routeInt(d, index, "home_y");
    }

    public static int routeDestinationElevation(PlayerQuestData d, int index) {
        return TradeRouteData.routeInt(d, index, "y");
    }

    /** Records the measured heights; the flag is set last. */
    static void complete(PlayerQuestData d, int index, int homeY, int destinationY) {
        d.setTradeRouteInt(TradeRouteData.routeKey(index, "home_y"), homeY);
        d.setTradeRouteInt(TradeRouteData.routeKey(index, "y"), destinationY);
        // Readers test only this flag. Writing it after both heights means a set flag never comes
        // before its heights in this call.
        d.setTradeRouteFlag(TradeRouteData.routeKey(index, "geometry_v2"), true);
    }
}
