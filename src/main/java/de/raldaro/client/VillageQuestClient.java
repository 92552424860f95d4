/*
 * Sets up the mod's client side at load time: one receiver per server payload, each turning a
 * server view into a HUD update or a screen, plus a tick hook, join and leave hooks and the NPC
 * renderers. Most screen receivers follow one pattern: if the open screen is of the same kind and
 * shows the same session (or board), it is updated in place; otherwise a new screen replaces
 * whatever is open. Several receivers open nothing unless the view marks itself as initial, valid,
 * active or open, so a late update for a screen the player already closed is dropped. A few
 * receivers only update an open screen and never open one.
 */
package de.raldaro.client;

import de.raldaro.client.config.VillageQuestClientConfig;
import de.raldaro.client.hud.NpcSpeechHud;
import de.raldaro.client.hud.QuestTrackerHud;
import de.raldaro.client.render.AmbientAdventurerEntityRenderer;
import de.raldaro.client.render.KingdomNpcEntityRenderer;
import de.raldaro.client.render.QuestNpcPlayerModel;
import de.raldaro.client.screen.BuildingScreen;
import de.raldaro.client.screen.CaravanMasterScreen;
import de.raldaro.client.screen.EncounterQuestScreen;
import de.raldaro.client.screen.FriendsQuestScreen;
import de.raldaro.client.screen.GuildNoticeBoardScreen;
import de.raldaro.client.screen.GuildPathScreen;
import de.raldaro.client.screen.JournalScreen;
import de.raldaro.client.screen.MarketScreen;
import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.client.screen.PilgrimTradeScreen;
import de.raldaro.client.screen.ProsperityScreen;
import de.raldaro.client.screen.QuestMasterScreen;
import de.raldaro.client.screen.QuestSetupScreen;
import de.raldaro.client.screen.RegionalDispatchScreen;
import de.raldaro.client.screen.ReparationScreen;
import de.raldaro.client.screen.TradeRouteMapScreen;
import de.raldaro.client.screen.UiTestTour;
import de.raldaro.client.screen.VanillaRewardScreen;
import de.raldaro.client.screen.VillageCheckScreen;
import de.raldaro.client.screen.WayshrineScreen;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.EncounterQuestPayloads;
import de.raldaro.network.ExactVersionPayload;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.network.MarketPayloads;
import de.raldaro.network.NpcSpeechPayload;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.network.RewardPayloads;
import de.raldaro.network.UiTestTourPayload;
import de.raldaro.network.VillageCheckPayload;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.registry.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The mod's client start: registers the client-bound receivers, the HUD, client ticks and renderers. */
public final class VillageQuestClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Global receivers are not tied to one connection, so they stay in place for every server
        // the client joins.
        registerReceivers();
        NpcSpeechHud.register();
        // Besides attaching the tracker after the boss bar, this also hooks leaving a server to
        // clear the tracker's rows.
        QuestTrackerHud.register();
        // Runs at the end of every client tick, whether or not a building screen is open.
        ClientTickEvents.END_CLIENT_TICK.register(BuildingScreen::tickHighlights);
        // The server forgets the player's preferences on leaving: they are sent again on every join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                VillageQuestClientConfig.get().sendPreferences());
        // On leaving, the market screen's state is reset and the building highlights that the tick
        // hook above keeps advancing are cleared.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MarketScreen.disconnected();
            BuildingScreen.clearHighlights();
        });
        // Both NPC kinds share one body model, registered under each renderer's own layer.
        EntityModelLayerRegistry.registerModelLayer(KingdomNpcEntityRenderer.LAYER, QuestNpcPlayerModel::createBodyLayer);
        EntityModelLayerRegistry.registerModelLayer(AmbientAdventurerEntityRenderer.LAYER, QuestNpcPlayerModel::createBodyLayer);
        EntityRendererRegistry.register(ModEntities.KINGDOM_NPC, KingdomNpcEntityRenderer::new);
        EntityRendererRegistry.register(ModEntities.AMBIENT_ADVENTURER, AmbientAdventurerEntityRenderer::new);
    }

    /**
     * Each payload ID gets exactly one handler here.
     */
    private static void registerReceivers() {
        // The server requires these channels (ProgressionProtocol); the version channel carries
        // nothing.
        ignore(ExactVersionPayload.ID);
        // Tracker rows go straight to the HUD, whatever screen is open.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestTrackerPayload.ID,
                (tracker, context) -> QuestTrackerHud.receive(tracker));
        registerVillageScreens();

        // No session check: any open setup screen takes the new view; otherwise a new one replaces
        // the open screen.
        ClientPlayNetworking.registerGlobalReceiver(QuestSetupPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof QuestSetupScreen screen) screen.update(view);
            else client.gui.setScreen(new QuestSetupScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(EncounterQuestPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            // An invalid view ends the offer: the screen of that session closes without sending.
            if (client.gui.screen() instanceof EncounterQuestScreen screen && screen.session().equals(view.session())) {
                // Same session: a valid view refreshes the screen in place.
                if (view.valid()) screen.update(view);
                else client.gui.setScreen(null);
            } else if (view.valid()) {
                // A valid view of another session replaces whatever is open, including an
                // encounter screen of an older session.
                client.gui.setScreen(new EncounterQuestScreen(view));
            }
        });
        // Like the encounter receiver, but a new screen opens only on the session's initial view,
        // so later views of a session the player closed are dropped.
        ClientPlayNetworking.registerGlobalReceiver(FriendsQuestPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof FriendsQuestScreen screen && screen.session().equals(view.session())) {
                if (view.valid()) screen.update(view);
                else client.gui.setScreen(null);
            } else if (view.initial() && view.valid()) {
                client.gui.setScreen(new FriendsQuestScreen(view));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(MarketPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            // The open market of the same session takes every view, active or not.
            if (client.gui.screen() instanceof MarketScreen screen && screen.session().equals(view.session())) {
                screen.updateData(view);
            } else if (view.initial() && view.active() && !MarketScreen.wasClosed(view.session())) {
                client.gui.setScreen(new MarketScreen(view));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(BuildingPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof BuildingScreen screen && screen.session().equals(view.session())) {
                screen.updateData(view);
            } else if (view.open()) {
                client.gui.setScreen(new BuildingScreen(view));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(VillageCheckPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            // Any open village check takes the view, with no session check; a new one opens only
            // on an initial view.
            if (client.gui.screen() instanceof VillageCheckScreen screen) screen.updateData(view);
            else if (view.initial()) client.gui.setScreen(new VillageCheckScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(RewardPayloads.View.ID, (view, context) -> {
            Minecraft client = context.client();
            // The choice returns to the screen it interrupted; a newer choice replaces an open one.
            Screen current = client.gui.screen();
            // Example: reward A is open over the journal and reward B arrives; B's parent becomes
            // the journal, not A, so closing B goes back to the journal.
            Screen parent = current instanceof VanillaRewardScreen reward ? reward.parent() : current;
            client.gui.setScreen(new VanillaRewardScreen(view, parent));
        });
        // Speech goes to the HUD, not to a screen.
        ClientPlayNetworking.registerGlobalReceiver(NpcSpeechPayload.ID, (speech, context) -> NpcSpeechHud.receive(speech));
        // The payload's content is not read; its arrival alone starts the tour.
        ClientPlayNetworking.registerGlobalReceiver(UiTestTourPayload.ID, (payload, context) -> UiTestTour.start());
    }

    /**
     * The journal, prosperity, quest master, route map, guild path, dispatch, notice board, notice
     * journey and trust views: each opens its screen, or updates the open one of the same session
     * (or board). The standing alone updates the journal or caravan master that shows it.
     */
    private static void registerVillageScreens() {
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JournalPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            // No session check: any open journal takes the new view; otherwise a new journal
            // replaces the open screen.
            if (client.gui.screen() instanceof JournalScreen screen) screen.update(view);
            else client.gui.setScreen(new JournalScreen(view));
        });
        // Never opens a screen: with neither a journal nor a caravan master open, the standing is
        // dropped.
        ClientPlayNetworking.registerGlobalReceiver(ReputationPayloads.ViewPayload.ID, (view, context) -> {
            Screen current = context.client().gui.screen();
            if (current instanceof JournalScreen screen) screen.updateReputation(view.view());
            else if (current instanceof CaravanMasterScreen screen) screen.updateReputation(view.view());
        });
        ClientPlayNetworking.registerGlobalReceiver(ReputationPayloads.InteractionPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            Screen current = client.gui.screen();
            // Only a trust screen of the same session is updated in place; any other view opens a
            // new one.
            if (current instanceof ReparationScreen screen && screen.session().equals(view.session())) {
                screen.update(view);
            } else {
                // The trust screen returns to the screen it was opened from.
                Screen parent = current instanceof ReparationScreen screen ? screen.parent() : current;
                client.gui.setScreen(new ReparationScreen(view, parent));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.EconomyPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof ProsperityScreen screen && screen.session() == view.session()) screen.update(view);
            else client.gui.setScreen(new ProsperityScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.PilgrimTradePayload.ID, (view, context) -> {
            Minecraft client = context.client();
            // Built once before the check, so the same data serves the update and the new screen.
            PilgrimTradeScreen.PilgrimTradeData data = PilgrimTradeScreen.PilgrimTradeData.of(view);
            if (client.gui.screen() instanceof PilgrimTradeScreen screen && screen.session() == view.session()) screen.update(data);
            else client.gui.setScreen(new PilgrimTradeScreen(data));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestMasterPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            QuestMasterScreen.QuestMasterData data = QuestMasterScreen.QuestMasterData.of(view);
            // A reward choice opened over the quest master keeps it as its parent: that one is updated.
            Screen open = client.gui.screen() instanceof VanillaRewardScreen reward ? reward.parent() : client.gui.screen();
            // With a reward screen over a matching quest master, the quest master beneath is
            // updated and the reward stays on top; otherwise a new quest master replaces the open
            // screen, the reward screen included.
            if (open instanceof QuestMasterScreen screen && screen.session() == view.session()) screen.update(data);
            else client.gui.setScreen(new QuestMasterScreen(data));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.TradeRouteMapPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            // The caravan master answers with the route map of its own session.
            Screen current = client.gui.screen();
            // Checked in order: a caravan master or route map of the same session is updated; a
            // route map of another session that asked for the master is swapped for a caravan
            // master; anything else opens a route map.
            if (current instanceof CaravanMasterScreen screen && screen.session() == view.session()) screen.update(view);
            else if (current instanceof TradeRouteMapScreen screen && screen.session() == view.session()) screen.update(view);
            else if (current instanceof TradeRouteMapScreen screen && screen.masterRequested())
                client.gui.setScreen(new CaravanMasterScreen(view));
            else client.gui.setScreen(new TradeRouteMapScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.GuildPathPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof GuildPathScreen screen && screen.session() == view.session()) screen.update(view);
            else client.gui.setScreen(new GuildPathScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.RegionalDispatchPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof RegionalDispatchScreen screen && screen.session() == view.session()) screen.update(view);
            else client.gui.setScreen(new RegionalDispatchScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.NoticeBoardPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            // Boards are matched by their board, not by a session, and the same holds for the
            // journey screen below.
            if (client.gui.screen() instanceof GuildNoticeBoardScreen screen && screen.board().equals(view.board())) screen.update(view);
            else client.gui.setScreen(new GuildNoticeBoardScreen(view));
        });
        ClientPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.NoticeJourneyPayload.ID, (view, context) -> {
            Minecraft client = context.client();
            if (client.gui.screen() instanceof NoticeJourneyScreen screen && screen.board().equals(view.board())) screen.update(view);
            else client.gui.setScreen(new NoticeJourneyScreen(view));
        });
        // Always opens a new shrine screen, replacing whatever is open, even another shrine
        // screen.
        ClientPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.WayshrinePayload.ID, (view, context) -> context
                .client().gui.setScreen(new WayshrineScreen(new WayshrineScreen.WayshrineData(view.shrine(), view.name(),
                        view.owner(), view.destinations()))));
    }

    /**
     * An empty handler lets the client register the channel and accept its payloads while doing
     * nothing with them.
     */
    private static <T extends CustomPacketPayload> void ignore(CustomPacketPayload.Type<T> type) {
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
        });
    }
}
