/*
 * Decides whether a service NPC may be present from its role, its village's life status, the
 * building phase and the clock; a missing role or status, or any phase other than ACTIVE, always
 * denies.
 */
package de.raldaro.kingdom;

import de.raldaro.util.QuestCalendar;
import de.raldaro.village.VillageLifeState;

/** Explicit Presence truth matrix for autonomous service NPCs. */
final class KingdomNpcPresencePolicy {
    private KingdomNpcPresencePolicy() {}

    static boolean mayAppear(KingdomPersonRegistry.Role role, VillageLifeState.Status life, BuildingOperation.Phase phase, long clock) {
        if (role == null || life == null || phase != BuildingOperation.Phase.ACTIVE) return false;
        return switch (role) {
            case INNKEEPER,STOREKEEPER -> true;
            case LEADER -> life == VillageLifeState.Status.ACTIVE;
            // Traders appear only in the first 12000 ticks of each day; floorMod keeps a negative
            // clock within 0 to DAY_TICKS-1.
            case MARKET_TRADER -> life != VillageLifeState.Status.ABANDONED && Math.floorMod(clock, QuestCalendar.DAY_TICKS) < 12_000;
        };
    }
}
