package de.raldaro.caravan;

import de.raldaro.village.VillageLifeState;

/** Why a route is or is not usable right now. */
public final class TradeRouteAvailability {
    private TradeRouteAvailability() { }

    /** Lower-cased, the names are the reasons screens and building views show. */
    public enum Reason {
        ACTIVE,
        PLAYER_PAUSED,
        SURVEY_IN_PROGRESS,
        INCIDENT,
        DESTINATION_ABANDONED,
        HUB_UNAVAILABLE,
        RECOVERING_SETTLEMENT,
        ANCHOR_MOVED;

        /** A village at either end is abandoned, gone or rebuilding. */
        public boolean suspendsForSettlement() {
            // Pauses, surveys, incidents and moved anchors do not count as settlement reasons.
            return this == DESTINATION_ABANDONED || this == HUB_UNAVAILABLE || this == RECOVERING_SETTLEMENT;
        }
    }

    /**
     * The state of the villages comes first, then a running survey, the owner's pause and an open
     * incident.
     */
    public static Reason reason(boolean stopped, boolean surveying, boolean event, boolean hubUnavailable,
                                VillageLifeState.Status home, VillageLifeState.Status destination) {
        // Order decides the reason shown: an abandoned home wins over an abandoned destination,
        // and both win over recovery.
        if (hubUnavailable || home == VillageLifeState.Status.ABANDONED) return Reason.HUB_UNAVAILABLE;
        if (destination == VillageLifeState.Status.ABANDONED) return Reason.DESTINATION_ABANDONED;
        if (home == VillageLifeState.Status.RECOVERING || destination == VillageLifeState.Status.RECOVERING)
            return Reason.RECOVERING_SETTLEMENT;
        // Settlement reasons come before the player's own state; a paused route under survey
        // reports SURVEY_IN_PROGRESS.
        if (surveying) return Reason.SURVEY_IN_PROGRESS;
        if (stopped) return Reason.PLAYER_PAUSED;
        if (event) return Reason.INCIDENT;
        return Reason.ACTIVE;
    }
}
