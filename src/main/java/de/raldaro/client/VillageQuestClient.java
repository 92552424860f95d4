package de.raldaro.client;

import de.raldaro.client.screen.QuestSetupScreen;
import de.raldaro.client.screen.UiTestTour;
import de.raldaro.network.ExactVersionPayload;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.UiTestTourPayload;
import de.raldaro.network.VillageNetworkPayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The mod's client start: registers the client-bound receivers, the HUD, client ticks and renderers. */
public final class VillageQuestClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The server requires these channels (ProgressionProtocol); the version channel carries
        // nothing, and the views without a screen in this client are dropped.
        ignore(ExactVersionPayload.ID);
        ignore(ReputationPayloads.ViewPayload.ID);
        ignore(ReputationPayloads.InteractionPayload.ID);
        ignore(Payloads.JournalPayload.ID);
        ignore(Payloads.QuestTrackerPayload.ID);
        ignore(VillageNetworkPayloads.NoticeBoardPayload.ID);
        ignore(VillageNetworkPayloads.NoticeJourneyPayload.ID);

        ClientPlayNetworking.registerGlobalReceiver(QuestSetupPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof QuestSetupScreen screen) screen.update(view);
            else client.gui.setScreen(new QuestSetupScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(UiTestTourPayload.ID, (payload, context) -> UiTestTour.start());
    }

    private static <T extends CustomPacketPayload> void ignore(CustomPacketPayload.Type<T> type) {
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
        });
    }
}
