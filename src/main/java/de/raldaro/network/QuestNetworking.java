/*
 * Binds the quest GUI packets the client sends to the server services that handle them, and hooks
 * the friends-quest UI into player disconnect and server stop. Every receiver except the version
 * payload passes its work through executeAction. That method queues the work on the server and
 * drops it if the player has left, fails the progression check, or is held by a village intro that
 * cannot be recovered. The register method sets up the payload types before it binds any receiver
 * to them.
 */
package de.raldaro.network;

import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.caravan.RegionalDispatchService;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.config.ClientPreferenceService;
import de.raldaro.config.QuestSetupService;
import de.raldaro.economy.ProsperityService;
import de.raldaro.kingdom.KingdomBuildingService;
import de.raldaro.kingdom.KingdomMarketUiService;
import de.raldaro.pilgrim.PilgrimService;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.special.FriendsQuestUiService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.reputation.ReputationInteractionService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageIntroRequestService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Registers the server-side receivers for quest GUI actions. */
public final class QuestNetworking {
    private QuestNetworking() {
    }

    /**
     * Runs the action on the server thread, but only while the player is still
     * connected, satisfies the progression protocol and is not blocked by a
     * pending village intro that cannot be recovered.
     */
    private static void executeAction(ServerPlayer player, Runnable action) {
        // The checks run inside the queued task, not when the packet arrives, so they see the
        // player's state at the moment the action actually executes.
        player.level().getServer().execute(() -> {
            // Because && binds tighter than ||, a null connection does not block the action; only
            // a removed player or an existing connection that no longer accepts messages does.
            if (player.isRemoved() || player.connection != null && !player.connection.isAcceptingMessages()) return;
            // A false result drops the action silently, and no later check runs. The progression
            // check always comes before the intro check.
            if (!ProgressionProtocol.require(player)) return;
            // The recovery call is made only when the intro blocks, because of short-circuit
            // evaluation. The action then runs only if that recovery returns true.
            if (VillageIntroRequestService.blocksActions(player.level(), player.getUUID())
                    && !VillageIntroRequestService.recoverBeforeActions(player)) return;
            action.run();
        });
    }

    public static void register() {
        // This call runs before any receiver below is registered, so whatever it sets up is
        // already in place when the receivers are bound to their payload IDs.
        Payloads.register();
        // The empty body accepts this payload and does nothing with it. It also does not go
        // through executeAction, so none of the gating checks apply.
        ServerPlayNetworking.registerGlobalReceiver(ExactVersionPayload.ID, (payload, context) -> {
        });
        ServerPlayNetworking.registerGlobalReceiver(EncounterQuestPayloads.Action.ID,
                (payload, context) -> executeAction(context.player(), () -> EncounterQuestService.handle(context.player(), payload)));
        // These lifecycle hooks are not gated by executeAction. They fire for any disconnecting
        // player and on every server stop, whether or not that player passed the progression
        // check.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server)
                -> FriendsQuestUiService.disconnected(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(FriendsQuestUiService::stopped);
        ServerPlayNetworking.registerGlobalReceiver(FriendsQuestPayloads.Action.ID,
                (payload, context) -> executeAction(context.player(), () -> FriendsQuestUiService.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(QuestSetupPayloads.Open.ID,
                (payload, context) -> executeAction(context.player(), () -> QuestSetupService.open(context.player())));
        ServerPlayNetworking.registerGlobalReceiver(QuestSetupPayloads.Save.ID,
                (payload, context) -> executeAction(context.player(), () -> QuestSetupService.save(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(MarketPayloads.Action.ID,
                (payload, context) -> executeAction(context.player(), () -> KingdomMarketUiService.handle(context.server(), context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(BuildingPayloads.Action.ID,
                (payload, context) -> executeAction(context.player(), () -> KingdomBuildingService.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(RewardPayloads.Action.ID,
                (payload, context) -> executeAction(context.player(), () -> VanillaRewardService.handle(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ReputationPayloads.PagePayload.ID,
                (payload, context) -> executeAction(context.player(),
                        () -> ReputationInteractionService.page(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ReputationPayloads.OpenPayload.ID,
                (payload, context) -> executeAction(context.player(),
                        () -> ReputationInteractionService.open(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ReputationPayloads.ActionPayload.ID,
                (payload, context) -> executeAction(context.player(),
                        () -> ReputationInteractionService.handle(context.player(), payload)));
        // Cancels one quest chosen by the action code, or ends the journal's session. Unknown codes do nothing.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.JournalActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> {
                // The level is read inside the task, so it is the player's level when the action
                // runs, not when the packet was received.
                ServerLevel world = player.level();
                // 2 cancels the encounter quest, 0 the daily quest, 1 the weekly quest; 3 closed the journal
                if (payload.action() == 3) {
                    QuestBookHelper.closeJournal(player);
                } else if (payload.action() == 2) {
                    EncounterQuestService.cancel(player);
                } else if (payload.action() == 0) {
                    // The active check guards both the cancel and the refresh. For example, code 0
                    // sent with no daily quest active changes nothing and does not redraw the
                    // book.
                    if (DailyQuestService.isDailyActive(world, player.getUUID())) {
                        DailyQuestService.cancelToday(world, player.getUUID());
                        // The refresh follows the cancel so the quest book shows the removed
                        // quest. The encounter cancel for code 2 has no refresh here.
                        QuestBookHelper.refreshQuestBook(world, player);
                    }
                } else if (payload.action() == 1
                        && WeeklyQuestService.isWeeklyActive(world, player.getUUID())) {
                    WeeklyQuestService.cancelThisWeek(world, player.getUUID());
                    QuestBookHelper.refreshQuestBook(world, player);
                }
            });
        });
        // Each remaining receiver follows one pattern: it takes the player from the context and
        // hands the payload unchanged to a single service method through executeAction.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.PilgrimTradeActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> PilgrimService.handleTradeAction(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.PilgrimTradeSessionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> PilgrimService.handleTradeSession(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.EconomyActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> ProsperityService.handleAction(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.QuestMasterActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> QuestMasterUiService.handleAction(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.QuestMasterPartyActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> QuestMasterUiService.handlePartyAction(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.QuestMasterSessionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> QuestMasterUiService.handleSession(player, payload));
        });
        // TradeRouteService handles two packets: this map action, and the caravan master action
        // registered further down.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.TradeRouteActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> TradeRouteService.handleMapAction(player, payload));
        });
        // The wayshrine travel, wayshrine rename and both notice-board packets all go to
        // VillageBondService, each to its own handler.
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.WayshrineTravelPayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> VillageBondService.handleTravel(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.WayshrineRenamePayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> VillageBondService.handleRename(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.NoticeBoardActionPayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> VillageBondService.handleNoticeBoardAction(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.NoticeJourneyActionPayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> VillageBondService.handleNoticeJourneyAction(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.RegionalDispatchActionPayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> RegionalDispatchService.handleAction(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(VillageNetworkPayloads.CaravanMasterActionPayload.ID,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    executeAction(context.player(), () -> TradeRouteService.handleMasterAction(player, payload));
                });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.ClientPreferencesPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            executeAction(context.player(), () -> {
                // The preferences are stored first, and then the tracker default from the same
                // payload is applied.
                ClientPreferenceService.update(player, payload);
                // The server's overworld is passed here rather than player.level(), the same as
                // for the toggle below, so the level argument does not depend on the player's
                // current dimension.
                QuestTrackerService.applyClientDefault(context.server().overworld(), player,
                        payload.questTrackerEnabledByDefault());
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.QuestTrackerActionPayload.ID, (payload, context) -> {
            ServerPlayer player = context.player();
            // Each packet flips the tracker once. Two packets in a row leave it as it was.
            executeAction(context.player(),
                    () -> QuestTrackerService.toggle(context.server().overworld(), player));
        });
    }
}
