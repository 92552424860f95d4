package de.raldaro;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.raldaro.network.Payloads;
import de.raldaro.network.ProgressionProtocol;

/** The mod's start: registers every part in the order its hooks must run. */
public final class VillageQuest implements ModInitializer {
    public static final String MOD_ID = "village-quest";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        Payloads.register();
        // Hooks that nothing else starts: a player who leaves, or a server that stops, is checked afresh next time.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ProgressionProtocol.disconnected(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ProgressionProtocol.stopped());
    }
}
