/*
 * Server-side entry points that turn gameplay events into kingdom story progress: choosing a
 * target, confirming deeds, preparing and committing market trade proofs, and crediting freight
 * deliveries. Each one writes through QuestState player data and KingdomStoryProgress and marks
 * QuestState dirty when something changed. Affected online players are then refreshed, so an
 * active story quest can complete and an open quest master screen updates. Several entry points
 * refuse calls that are not on the server thread.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.party.QuestPartyService;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class KingdomStoryService {
    private KingdomStoryService() {
    }

    public static boolean chooseTarget(
            ServerLevel world,
            ServerPlayer player,
            UUID village,
            boolean explicit
    ) {
        // Only a player allowed to manage the village gets past this check, and the result of
        // QuestPartyService.bindKingdomStoryTarget decides success.
        if (world == null || player == null || !LivingKingdomsState.get(world.getServer())
                .canManageVillage(player.getUUID(), village)) {
            return false;
        }
        boolean bound = QuestPartyService.bindKingdomStoryTarget(world, player, village, explicit);
        // Only a real change is persisted and triggers a refresh.
        if (bound) {
            QuestState.get(world.getServer()).setDirty();
            refresh(world, player);
        }
        return bound;
    }

    /**
     * First writes the actor's per-village project receipt. Then, only if the village is the
     * actor's story target, it writes the story deed for each recipient. Returns true when any
     * receipt was newly stored.
     */
    public static boolean recordConfirmed(
            ServerLevel world,
            ServerPlayer player,
            UUID village,
            KingdomStoryProgress.Deed deed,
            String receipt
    ) {
        // Off-thread calls and unregistered villages are refused before any data is touched.
        if (world == null || player == null || !world.getServer().isSameThread()
                || LivingKingdomsState.get(world.getServer()).village(village).isEmpty()) {
            return false;
        }
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData actor = state.getPlayerData(player.getUUID());
        boolean project = KingdomStoryProgress.recordProject(actor, village, deed, receipt, true);
        if (project) {
            // Persist the per-village record even when the village is not the story target.
            state.setDirty();
        }
        // For a village that is not the target, only the project record matters, so the return
        // reflects just that.
        if (!village.equals(KingdomStoryProgress.target(actor))) {
            return project;
        }
        // Credit the story deed to the whole party while the arc is active, otherwise to the actor.
        List<UUID> recipients = actor.isKingdomStoryActive()
                ? QuestPartyService.storyProgressMembers(world, player.getUUID(),
                StoryArcType.LIVING_KINGDOMS, actor.getStoryChapterProgress(
                        KingdomStoryProgress.ARC))
                : List.of(player.getUUID());
        boolean changed = project;
        for (UUID recipient : recipients) {
            // Only recipients whose deed was newly recorded also get the project record and a
            // refresh. A member with a different target, or who already holds the deed, is skipped
            // by record.
            if (KingdomStoryProgress.record(
                    state.getPlayerData(recipient), village, deed, receipt, true)) {
                KingdomStoryProgress.recordProject(
                        state.getPlayerData(recipient), village, deed, receipt, true);
                changed = true;
                ServerPlayer online = world.getServer().getPlayerList().getPlayer(recipient);
                if (online != null) {
                    refresh(world, online);
                }
            }
        }
        if (changed) {
            state.setDirty();
        }
        return changed;
    }

    private static void refresh(ServerLevel world, ServerPlayer player) {
        // Completion is only attempted while the arc is active for the player, but the quest
        // master UI is refreshed either way.
        if (StoryQuestService.isActive(world, player.getUUID(), StoryArcType.LIVING_KINGDOMS)) {
            StoryQuestService.completeIfEligible(world, player, StoryArcType.LIVING_KINGDOMS);
        }
        QuestMasterUiService.refreshIfOpen(world, player);
    }

    static boolean prepareMarketTrade(
            ServerLevel world,
            ServerPlayer player,
            KingdomMarketLedger.Quote quote
    ) {
        // A quote made by another player is refused.
        if (world == null || player == null || quote == null
                || !world.getServer().isSameThread() || !player.getUUID().equals(quote.actor())) {
            return false;
        }
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        Optional<KingdomMarketLedger.VisitView> visit = state.markets().visitById(quote.visit());
        if (visit.isEmpty()) {
            return false;
        }
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData actor = quests.getPlayerData(player.getUUID());
        // Recipients are chosen as in recordConfirmed: the story party while the arc is active,
        // otherwise just the actor.
        List<UUID> recipients = actor.isKingdomStoryActive()
                ? QuestPartyService.storyProgressMembers(world, player.getUUID(),
                StoryArcType.LIVING_KINGDOMS, actor.getStoryChapterProgress(
                        KingdomStoryProgress.ARC))
                : List.of(player.getUUID());
        return KingdomMarketStoryProof.prepare(quests, player.getUUID(), quote.id(),
                visit.get().market(), recipients);
    }

    static void marketCommitted(ServerLevel world, ServerPlayer player, UUID receipt) {
        if (world == null || player == null || !world.getServer().isSameThread()) {
            return;
        }
        MinecraftServer server = world.getServer();
        QuestState quests = QuestState.get(server);
        // Completes the proofs prepared for this receipt, then refreshes each returned player who
        // is online, using that player's own level.
        Set<UUID> changed = KingdomMarketStoryProof.completeNative(quests,
                LivingKingdomsState.get(server).markets(), player.getUUID(), receipt);
        for (UUID id : changed) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) {
                refresh(online.level(), online);
            }
        }
    }

    /** Records the store delivery deed when freight reaches or leaves the story target. */
    public static void freightDelivered(
            ServerLevel world,
            UUID owner,
            int routeIndex,
            int completedContracts
    ) {
        // Needs a non-negative route index and at least one completed contract.
        if (world == null || owner == null || routeIndex < 0 || completedContracts <= 0) {
            return;
        }
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData data = quests.getPlayerData(owner);
        UUID target = KingdomStoryProgress.target(data);
        // An index at or beyond the stored route_count is ignored.
        if (target == null || routeIndex >= data.getTradeRouteInt("route_count")) {
            return;
        }
        LivingKingdomsState registry = LivingKingdomsState.get(world.getServer());
        if (registry.village(target).isEmpty()) {
            return;
        }
        // Both route ends are looked up by legacy village key in the delivering world's dimension.
        // The home end counts only when the home is bound and is not a player yard.
        String dimension = world.dimension().identifier().toString();
        Optional<LivingKingdomsState.VillageView> destination = registry.byLegacy(
                new VillageLifeState.VillageKey(dimension,
                        TradeRouteService.routeDestinationX(world, owner, routeIndex),
                        TradeRouteService.routeDestinationZ(world, owner, routeIndex)));
        Optional<LivingKingdomsState.VillageView> home = data.hasTradeRouteFlag("home_bound")
                && !data.hasTradeRouteFlag("home_player_yard")
                ? registry.byLegacy(new VillageLifeState.VillageKey(
                dimension, data.getTradeRouteInt("home_x"), data.getTradeRouteInt("home_z")))
                : Optional.empty();
        // Credit is given if either end of the route is the target village.
        if (destination.filter(village -> village.id().equals(target)).isEmpty()
                && home.filter(village -> village.id().equals(target)).isEmpty()) {
            return;
        }
        // The receipt includes the contract count, as in freight:<owner>:3. Because record keeps
        // the first receipt, later deliveries do not change it.
        String receipt = "freight:" + owner + ":" + completedContracts;
        ServerPlayer online = world.getServer().getPlayerList().getPlayer(owner);
        // An online owner goes through recordConfirmed for party credit and a refresh. An offline
        // owner gets only their own story deed, with no project record and no refresh.
        if (online != null) {
            recordConfirmed(world, online, target, KingdomStoryProgress.Deed.STORE_DELIVERY, receipt);
        } else if (KingdomStoryProgress.record(
                data, target, KingdomStoryProgress.Deed.STORE_DELIVERY, receipt, true)) {
            quests.setDirty();
        }
    }
}
