package de.raldaro.caravan;

/** Guards around travelling caravans. */
public final class CaravanProtectionService {
    /**
     * Only static members; never instantiated.
     */
    private CaravanProtectionService() { }

    /** No caravan is escorted in the world, so no guard state is held between ticks. */
    public static void resetRuntime() {
    }
}
