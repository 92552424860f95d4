package de.raldaro.client.compat;

import net.fabricmc.loader.api.FabricLoader;

/** Adjustments for other client mods that are known to clash with the mod's rendering. */
public final class ClientModCompat {
    /**
     * Client mods that replace the held-item rendering of humanoid entities; with one of them
     * loaded the NPC renderers draw held items through the mod's own layer instead.
     */
    private static final String[] HELD_ITEM_RENDERERS = {"entity_model_features", "figura"};

    private ClientModCompat() {
    }

    public static boolean shouldUseSafeNpcHeldItemFallback() {
        for (String mod : HELD_ITEM_RENDERERS) {
            if (FabricLoader.getInstance().getModContainer(mod).isPresent()) return true;
        }
        return false;
    }
}
