package de.raldaro;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's start: registers every part in the order its hooks must run. */
public final class VillageQuest implements ModInitializer {
    public static final String MOD_ID = "village-quest";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
    }
}
