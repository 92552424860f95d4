package de.raldaro.caravan;

/** Whether caravan crews and pack animals can die. */
public final class CaravanCrewLifecycle {
    private CaravanCrewLifecycle() { }

    /**
     * Caravans travel as records on their routes and no crew walks the road, so there is nothing to
     * hook; kept so the quest hub can start the lifecycle once.
     */
    public static void activate() {
    }

    /** Crews are never killed: a pack animal is made invulnerable. */
    public static boolean mortalityEnabled() {
        // A constant; nothing in this class ever turns mortality on.
        return false;
    }
}
