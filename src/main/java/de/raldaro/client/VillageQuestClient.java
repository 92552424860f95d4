package de.raldaro.client;

import net.fabricmc.api.ClientModInitializer;

/** The mod's client start: registers the client-bound receivers, the HUD, client ticks and renderers. */
public final class VillageQuestClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
