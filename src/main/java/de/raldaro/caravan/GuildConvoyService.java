package de.raldaro.caravan;

import net.minecraft.server.MinecraftServer;

/** Convoys of the trade guild. */
public final class GuildConvoyService {
    /**
     * Only static members; never instantiated.
     */
    private GuildConvoyService() { }

    /** Convoys keep no trust of their own in the saved state, so there is nothing to reconcile after a load. */
    public static void reconcileTrust(MinecraftServer server) {
    }
}
