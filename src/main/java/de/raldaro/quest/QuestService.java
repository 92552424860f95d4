/*
 * Wires the quest subsystems into Fabric server events: lifecycle, per-tick, player connection,
 * block use and break, entity use, entity load and unload, chunk load, and kills. Each callback
 * mostly forwards to static service methods in a fixed order. For block and entity use, the first
 * non-PASS result ends handling for that interaction. Server start clears in-memory state, removes
 * leftover spawned entities, and loads saved QuestState into runtime before starting services.
 * Server stop persists runtime state and flushes storage before clearing the same in-memory state
 * again. Disconnects fan the player's UUID out to every service that keeps per-player sessions.
 */
package de.raldaro.quest;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.caravan.CaravanCrewLifecycle;
import de.raldaro.caravan.CaravanProtectionService;
import de.raldaro.caravan.GuildConvoyService;
import de.raldaro.caravan.TradeGuildService;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.caravan.VillageLifeService;
import de.raldaro.config.ClientPreferenceService;
import de.raldaro.config.QuestSetupService;
import de.raldaro.content.story.EmptyCaravanStoryService;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.content.story.ShrinesBetweenRoadsStoryArc;
import de.raldaro.data.QuestState;
import de.raldaro.guild.VillageGuildState;
import de.raldaro.guildtown.GuildTownService;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.network.ProgressionProtocol;
import de.raldaro.painting.PaintingNameService;
import de.raldaro.party.QuestPartyService;
import de.raldaro.pilgrim.PilgrimContractService;
import de.raldaro.pilgrim.PilgrimService;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.special.LutteCoastalQuest;
import de.raldaro.quest.special.MariusQuestService;
import de.raldaro.quest.special.MerchantSealQuestService;
import de.raldaro.quest.special.SpecialQuestService;
import de.raldaro.quest.special.SurveyorCompassQuestService;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.recipe.VillageQuestRecipeBookService;
import de.raldaro.reputation.ProtectedVillageIndex;
import de.raldaro.reputation.ReparationService;
import de.raldaro.reputation.ReputationDamageAdapter;
import de.raldaro.reputation.ReputationInteractionService;
import de.raldaro.reputation.ReputationService;
import de.raldaro.reputation.ResettlementSupportService;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageIntroRequestService;
import de.raldaro.shrine.VillageWelcomeService;
import de.raldaro.util.QuestCalendarService;
import de.raldaro.village.GuildCornerPlacementService;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class QuestService {
    private QuestService() {}

    /**
     * Each register call adds another listener, so this must run once at mod initialisation. A
     * second call would make every handler fire twice per event.
     */
    public static void registerEvents() {
        CaravanCrewLifecycle.activate();
        // TradeRouteService.socialVictim is handed to the adapter as a method reference, so the
        // adapter calls back into trade-route code.
        ReputationDamageAdapter.activate(TradeRouteService::socialVictim);
        // The ServerLevel pattern binding supplies the world that TradeRouteService.onCaravanDeath
        // needs. Encounter bookkeeping for the dead entity runs first.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity.level() instanceof ServerLevel world) {
                EncounterEntityLifecycle.onDeath(entity);
                TradeRouteService.onCaravanDeath(world, entity);
            }
        });
        // Static runtime state is cleared first, so nothing from a previous server run in the same
        // process survives. Leftover encounter, caravan and pilgrim entities are despawned before
        // QuestState.applyToRuntime loads saved progress. The calendar, setup, village index,
        // convoy, resettlement and party services start only after that saved state is in place.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            resetTransientRuntimeState();
            ShadowsTradeRoadEncounterService.despawnAll(server.overworld());
            TradeRouteService.despawnAll(server.overworld());
            EmptyCaravanStoryService.despawnAll(server.overworld());
            PilgrimService.despawnAll(server.overworld());
            QuestState.get(server).applyToRuntime();
            LutteCoastalQuest.prime(server.overworld());
            QuestSetupService.start(server);
            QuestCalendarService.start(server);
            ProtectedVillageIndex.primeHistorical(server);
            GuildConvoyService.reconcileTrust(server);
            ResettlementSupportService.reconcile(server);
            QuestPartyService.loadPersistentState(server);
        });

        // Spawned encounter and caravan entities are removed before anything is written. Party
        // state is persisted before QuestState.updateFromRuntime copies runtime data into the
        // saved state. saveAndJoin then writes the data storage and waits for it. The reset comes
        // last, because clearing earlier would drop runtime data that has not yet been copied.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ShadowsTradeRoadEncounterService.despawnAll(server.overworld());
            TradeRouteService.despawnAll(server.overworld());
            EmptyCaravanStoryService.despawnAll(server.overworld());
            QuestPartyService.persistRuntimeState(server);
            QuestState.get(server).updateFromRuntime();
            server.overworld().getDataStorage().saveAndJoin();
            resetTransientRuntimeState();
            PaintingNameService.clear();
        });

        // The returned day is discarded; the call is made each tick only for whatever the calendar
        // service does internally when queried.
        ServerTickEvents.END_SERVER_TICK.register(server -> QuestCalendarService.currentDay());
        // Listeners on the same event run in registration order. Party handling and the social
        // tick therefore run before the drop and harvest trackers, and those run before the daily,
        // weekly and story quest services on every tick.
        ServerTickEvents.END_SERVER_TICK.register(QuestPartyService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(server -> QuestState.get(server).advanceSocialServerTick());
        ServerTickEvents.END_SERVER_TICK.register(QuestDropTracker::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(QuestHarvestTracker::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(DailyQuestService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(WeeklyQuestService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(StoryQuestService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(QuestAvailabilityNotifier::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(QuestMasterUiService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(TradeRouteService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(SpecialQuestService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PilgrimContractService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PaintingNameService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ReputationDamageAdapter::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ReparationService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ReputationInteractionService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(QuestBookHelper::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(QuestTrackerService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PilgrimService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(VillageQuestRecipeBookService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(GuildArchiveService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(GuildCornerPlacementService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(GuildTownService::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(VillageGuildState::onServerTick);
        // The work is queued with server.execute, so it runs as a separate task on the server
        // thread. Each step stops the rest: if the protocol check or intro recovery returns false,
        // no migration or backfill runs for that player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            if (!ProgressionProtocol.require(handler.player)) return;
            if (!VillageIntroRequestService.recoverBeforeActions(handler.player)) return;
            QuestState state = QuestState.get(server);
            // The migration reports whether it changed the player data. setDirty is called only
            // then, so QuestState is marked for saving just when something was migrated.
            if (FirstDailyChoiceService.migratePre24Progress(state.getPlayerData(handler.player.getUUID()))) state.setDirty();
            QuestPartyService.handleJoin(handler.player);
            QuestAvailabilityNotifier.handleJoin(handler.player);
            TradeRouteService.backfillUnlockedLedger(server.overworld(), handler.player);
            TradeGuildService.deliverPendingRefund(server.overworld(), handler.player);
            ReputationService.backfillRoadwardenHorn(server.overworld(), handler.player);
            GuildArchiveService.migrateInventoryOnJoin(server.overworld(), handler.player);
            VillageQuestRecipeBookService.unlockEligibleRecipes(handler.player);
        }));
        // Deferred to the server thread like JOIN. handleDisconnect tolerates a null player.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> handleDisconnect(handler.player)));
        // SpecialQuestService decides first. Any non-PASS result is returned at once, so the
        // harvest tracker and story quests never see that click. Otherwise both observe it, and
        // PASS lets normal block use continue; client-side calls always pass.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (world instanceof ServerLevel sw && player instanceof ServerPlayer sp) {
                InteractionResult specialResult = SpecialQuestService.onUseBlock(sw, sp, hit.getBlockPos());
                if (specialResult != InteractionResult.PASS) return specialResult;
                BlockPos pos = hit.getBlockPos();
                BlockState state = world.getBlockState(pos);
                ItemStack stack = player.getItemInHand(hand);
                QuestHarvestTracker.onUseBlock(sw, sp, pos, state);
                StoryQuestService.onUseBlock(sw, sp, pos, state, stack);
            }
            return InteractionResult.PASS;
        });
        // The break is allowed only if the wayshrine, ruin-milestone and special-quest checks all
        // agree. && short-circuits, so later checks are skipped once one refuses. The trackers
        // record a start only for allowed breaks, and returning false cancels the break;
        // non-server contexts are always allowed.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel sw && player instanceof ServerPlayer sp) {
                boolean allowed = VillageBondService.canBreakWayshrine(sw, sp, pos, state)
                        && ShrinesBetweenRoadsStoryArc.canBreakActiveRuinMilestone(sw, sp, pos, state)
                        && SpecialQuestService.allowBlockBreak(sw, sp, pos);
                if (allowed) {
                    QuestHarvestTracker.onBlockBreakStart(sw, sp, pos, state);
                    QuestDropTracker.onBlockBreakStart(sw, sp, pos, state, blockEntity);
                }
                return allowed;
            }
            return true;
        });
        // Lets both trackers discard what onBlockBreakStart recorded. This can also run for a
        // break that never reached onBlockBreakStart, for example one refused by the check above.
        PlayerBlockBreakEvents.CANCELED.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel sw && player instanceof ServerPlayer sp) {
                QuestHarvestTracker.onBlockBreakCanceled(sw, sp, pos);
                QuestDropTracker.onBlockBreakCanceled(sw, sp, pos);
            }
        });
        // The terrain mark is recorded before the daily, story and special quest services react to
        // the break. The harvest and drop trackers are finished last, after those services have
        // run.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (world instanceof ServerLevel sw && player instanceof ServerPlayer sp) {
                QuestState.get(sw.getServer()).markTerrainModified(sw, pos);
                DailyQuestService.onBlockBreak(sw, sp, pos, state);
                StoryQuestService.onBlockBreak(sw, sp, pos, state);
                SpecialQuestService.onBlockBreak(sw, sp, pos, state);
                QuestHarvestTracker.onBlockBreakFinished(sw, sp, pos);
                QuestDropTracker.onBlockBreakFinished(sw, sp, pos);
            }
        });
        // Entity load and unload feed encounter tracking, drop tracking and painting names; each
        // service gets its own listener.
        ServerEntityEvents.ENTITY_LOAD.register(EncounterEntityLifecycle::onLoad);
        ServerEntityEvents.ENTITY_UNLOAD.register(EncounterEntityLifecycle::onUnload);
        ServerEntityEvents.ENTITY_LOAD.register(QuestDropTracker::onEntityLoad);
        ServerEntityEvents.ENTITY_LOAD.register(PaintingNameService::onEntityLoad);
        ServerEntityEvents.ENTITY_UNLOAD.register(PaintingNameService::onEntityUnload);
        // Each loaded chunk is offered to the protected-village index and to the coastal quest's
        // chunk hook.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, newlyGenerated) -> {
            ProtectedVillageIndex.onChunkLoad(world, chunk);
            LutteCoastalQuest.chunkLoaded(world, chunk);
        });
        // Baby villagers return PASS before any handler runs. Friends contact needs the main hand,
        // a living villager in line of sight, a non-spectator player, and a squared distance of at
        // most 64, that is 8 blocks; at 9 blocks, 81 > 64 and no contact is made.
        // SpecialQuestService and then TradeRouteService can claim the interaction with a non-PASS
        // result. The drop tracker sees it between those two, while later handlers only observe
        // and PASS is returned.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (entity instanceof Villager villager && villager.isBaby()) return InteractionResult.PASS;
            if (world instanceof ServerLevel sw && player instanceof ServerPlayer sp) {
                ItemStack stack = player.getItemInHand(hand);
                if (hand == InteractionHand.MAIN_HAND && entity instanceof Villager && entity.isAlive()
                        && sp.hasLineOfSight(entity) && sp.distanceToSqr(entity) <= 64 && !sp.isSpectator())
                    FriendsQuestService.villagerContact(sw, sp, entity.blockPosition());
                InteractionResult specialResult = SpecialQuestService.onUseEntity(sw, sp, hand, entity, stack);
                if (specialResult != InteractionResult.PASS) return specialResult;
                QuestDropTracker.onEntityUse(sw, sp, entity, stack);
                InteractionResult routeResult = TradeRouteService.onEntityUse(sw, sp, entity);
                if (routeResult != InteractionResult.PASS) return routeResult;
                DailyQuestService.onEntityUse(sw, sp, entity, stack);
                StoryQuestService.onEntityUse(sw, sp, entity, stack);
                PilgrimContractService.onEntityUse(sw, sp, entity, stack);
                GuildTownService.onUseEntity(sw, sp, entity, stack);
                if (entity instanceof Villager villager) {
                    VillageWelcomeService.onVillagerContact(sw, sp, villager);
                    VillageBondService.onVillagerContact(sw, sp, villager);
                }
            }
            return InteractionResult.PASS;
        });

        // Only kills made by a server player are forwarded. Each quest service receives the same
        // killed entity in turn, with the drop tracker first.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, entity, killedEntity, damageSource) -> {
            if (world instanceof ServerLevel sw && entity instanceof ServerPlayer sp) {
                QuestDropTracker.onKilledOtherEntity(sw, sp, killedEntity);
                MariusQuestService.killed(sw, sp, killedEntity);
                DailyQuestService.onMonsterKill(sw, sp, killedEntity);
                StoryQuestService.onMonsterKill(sw, sp, killedEntity);
                TradeRouteService.onMonsterKill(sw, sp, killedEntity);
                PilgrimContractService.onMonsterKill(sw, sp, killedEntity);
            }
        });
    }

    /**
     * Ends per-player sessions in every service that holds them. Most take only the UUID; the
     * quest-master UI and party services receive the player itself, and the guild town service
     * also receives the player's level.
     */
    private static void handleDisconnect(ServerPlayer player) {
        if (player == null) return;
        ArtifactJourneyService.disconnected(player.getUUID());
        UUID playerId = player.getUUID();
        QuestAvailabilityNotifier.handleDisconnect(playerId);
        QuestBookHelper.handleDisconnect(playerId);
        QuestSetupService.disconnect(playerId);
        QuestTrackerService.handleDisconnect(playerId);
        QuestMasterUiService.handleDisconnect(player);
        MerchantSealQuestService.handleDisconnect(playerId);
        SurveyorCompassQuestService.handleDisconnect(playerId);
        TradeRouteService.handleDisconnect(playerId);
        ClientPreferenceService.handleDisconnect(playerId);
        GuildCornerPlacementService.handleDisconnect(playerId);
        GuildTownService.handleDisconnect(player.level(), playerId);
        QuestSoundFeedback.handleDisconnect(playerId);
        QuestPartyService.handleDisconnect(player);
    }

    /**
     * Shared by server start and server stop. It stops the calendar and setup services, which
     * SERVER_STARTED restarts afterwards, and clears in-memory trackers, sessions and runtime
     * caches. Saved QuestState is not touched here; it is written beforehand on stop.
     */
    private static void resetTransientRuntimeState() {
        QuestCalendarService.stop();
        QuestSetupService.stop();
        ArtifactJourneyService.reset();
        QuestDropTracker.clear();
        QuestHarvestTracker.clear();
        QuestSoundFeedback.resetRuntimeState();
        QuestAvailabilityNotifier.resetRuntimeState();
        QuestBookHelper.resetAllSessions();
        QuestTrackerService.resetAllRuntimeState();
        QuestMasterUiService.resetAllSessions();
        MerchantSealQuestService.resetRuntimeState();
        EncounterEntityLifecycle.reset();
        SurveyorCompassQuestService.resetRuntimeState();
        ShadowsTradeRoadEncounterService.resetRuntimeState();
        EmptyCaravanStoryService.resetRuntimeState();
        TradeRouteService.resetRuntimeState();
        GuildArchiveService.resetTransientState();
        ClientPreferenceService.reset();
        GuildCornerPlacementService.resetRuntimeState();
        VillageLifeService.resetRuntimeState();
        CaravanProtectionService.resetRuntime();
        ReputationDamageAdapter.resetRuntime();
        ReputationInteractionService.resetRuntime();
    }
}
