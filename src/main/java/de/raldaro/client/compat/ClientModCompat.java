package de.raldaro.client.compat;

/** Adjustments for other client mods that are known to clash with the mod's rendering. */
public final class ClientModCompat {
    private ClientModCompat() {
    }

    /**
     * Whether the NPC renderers draw held items through the mod's own layer instead of the standard hands; the project
     * names no clashing client mod, so the standard hands are used.
     */
    public static boolean shouldUseSafeNpcHeldItemFallback() {
        // Constant false, so callers branching on it always take the standard-hands path.
        return false;
    }
}
