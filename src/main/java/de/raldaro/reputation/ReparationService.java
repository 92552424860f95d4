package de.raldaro.reputation;

import net.minecraft.server.MinecraftServer;

/** Amends a player makes to a harmed village. */
public final class ReparationService {
    private ReparationService() {}

    /**
     * Amends cases would run down here; the tree holds no case (the standing's active case is
     * always none), so a tick has nothing to advance.
     */
    public static void onServerTick(MinecraftServer server) {
    }
}
