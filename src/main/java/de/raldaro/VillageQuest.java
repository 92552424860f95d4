package de.raldaro;

import java.lang.invoke.MethodHandles;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.raldaro.ambient.AmbientAdventurerService;
import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.commands.AdminCommands;
import de.raldaro.data.PersonalResetService;
import de.raldaro.kingdom.KingdomBuildingService;
import de.raldaro.kingdom.KingdomMarketSourceService;
import de.raldaro.kingdom.KingdomMarketTransferService;
import de.raldaro.kingdom.KingdomMarketUiService;
import de.raldaro.kingdom.KingdomNpcService;
import de.raldaro.kingdom.NpcSpeechService;
import de.raldaro.network.ProgressionProtocol;
import de.raldaro.network.QuestNetworking;
import de.raldaro.quest.QuestService;
import de.raldaro.quest.WorldNewsService;
import de.raldaro.quest.special.WayfarersTokenService;
import de.raldaro.registry.ModEntities;
import de.raldaro.registry.ModItems;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.shrine.VillageIntroRequestService;

/** The mod's start: registers every part in the order its hooks must run. */
public final class VillageQuest implements ModInitializer {
    /**
     * The same text appears as a literal in GuildArchiveService, which matches item ids against
     * "village-quest:".
     */
    public static final String MOD_ID = "village-quest";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Registries and entity attributes.
        ModItems.register();
        ModEntities.register();
        // Attachment holders: their types must exist before any player is loaded.
        PersonalResetService.initializeAttachment();
        VillageIntroRequestService.initializeAttachment();
        // Runs the static initializer of KingdomMarketTransferService now, before any payload or
        // receiver below is registered, instead of on its first use.
        try {
            MethodHandles.lookup().ensureInitialized(KingdomMarketTransferService.class);
        } catch (IllegalAccessException e) {
            // The lookup cannot reach the class, so startup stops rather than go on with it
            // uninitialized.
            throw new IllegalStateException(e);
        }
        // Payload types and receivers come before any other receiver.
        QuestNetworking.register();
        // The quest hub first: its calendar tick must run before every other tick.
        QuestService.registerEvents();
        EncounterQuestService.register();
        AmbientAdventurerService.register();
        KingdomNpcService.register();
        NpcSpeechService.register();
        KingdomMarketSourceService.register();
        KingdomMarketUiService.register();
        KingdomMarketTransferService.register();
        KingdomBuildingService.register();
        WorldNewsService.register();
        WayfarersTokenService.register();
        // Hooks that nothing else starts.
        ServerTickEvents.END_SERVER_TICK.register(VanillaRewardService::onTick);
        // A player who leaves, or a server that stops, is checked afresh next time.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ProgressionProtocol.disconnected(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ProgressionProtocol.stopped());
        AdminCommands.register();
    }
}
