package de.raldaro.caravan;

/** Life of the villages along the routes; their state lives in VillageLifeState. */
public final class VillageLifeService {
    /**
     * Not instantiable: the class only holds static entry points.
     */
    private VillageLifeService() { }

    /** The saved VillageLifeState is the only state; nothing runs between ticks. */
    public static void resetRuntimeState() {
    }
}
