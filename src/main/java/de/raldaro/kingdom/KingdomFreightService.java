/*
 * Turns one delivered freight shipment into kingdom effects. delivered resolves the provider's
 * route and acts only on an active connection. It records the deed for both villages and updates
 * shared market demand through sharedDemand. Only when relations accept the delivery as new does
 * it advance diplomacy and crises and try to repair a personal rupture, telling the provider if
 * they are online. sharedDemand first requires that demand can be observed, finds the
 * destination's market snapshot, applies the freight and then observes again.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.util.TimeUtil;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Applies the kingdom-side effects of freight delivered along an active route.
 */
public final class KingdomFreightService {
    private KingdomFreightService() { }

    /**
     * Records a delivery on an active overworld route for both villages and passes it on to
     * market demand, relations, diplomacy and crises.
     */
    public static void delivered(ServerLevel sourceLevel, UUID provider, int route, int sequence, Item item) {
        // Only freight on the server thread, in the overworld, with a non-negative route and a
        // positive sequence is processed. Anything else returns silently.
        if (sourceLevel == null || provider == null || route < 0 || sequence <= 0 || item == null
            || !sourceLevel.getServer().isSameThread()
            || !sourceLevel.dimension().identifier().toString().equals("minecraft:overworld")) {
            return;
        }
        LivingKingdomsState state = LivingKingdomsState.get(sourceLevel.getServer());
        // Player data comes from the players view. If the provider has none, nothing happens.
        PlayerQuestData data = QuestState.get(sourceLevel.getServer()).getPlayersView().get(provider);
        if (data == null) {
            return;
        }
        KingdomRouteConnections.route(state, VillageLifeState.get(sourceLevel.getServer()), provider, data, route)
            .filter(KingdomRouteConnections.Connection::active).ifPresent(connection -> {
                // Both villages keep their own project record of the delivery.
                boolean changed = KingdomStoryProgress.recordProject(data, connection.home(),
                    KingdomStoryProgress.Deed.STORE_DELIVERY, "freight:" + provider + ":" + sequence, true);
                // Using |= instead of || keeps the destination record from being skipped once the
                // home record has changed. Both records share the key
                // "freight:<provider>:<sequence>", for example "freight:X:5" for sequence 5.
                changed |= KingdomStoryProgress.recordProject(data, connection.destination(),
                    KingdomStoryProgress.Deed.STORE_DELIVERY, "freight:" + provider + ":" + sequence, true);
                // Quest data is marked dirty only when a record actually changed.
                if (changed) QuestState.get(sourceLevel.getServer()).setDirty();
                // Shared demand is applied before the relations check, and its boolean result is
                // not used here.
                sharedDemand(state, QuestState.get(sourceLevel.getServer()), LivingVillageNetworkState.get(sourceLevel.getServer()),
                    provider, connection.destination(), sequence, item, TimeUtil.currentDay());
                // Only a newly recorded delivery advances diplomacy and crises.
                if (state.relations().delivered(connection.home(), connection.destination(), provider, connection.id(), sequence)) {
                    state.diplomacy().delivered(connection.home(), connection.destination(), item);
                    state.crises().delivered(provider, connection.home(), connection.destination(), sequence, item);
                    // The same arrival may also serve as the freight that repairs a personal rupture.
                    if (state.relations().repairAttackFreight(provider, connection.home(), connection.destination(), sequence, item)) {
                        // The provider may be offline. The repair still applies, but no message is
                        // sent.
                        ServerPlayer notify = sourceLevel.getServer().getPlayerList().getPlayer(provider);
                        if (notify != null) {
                            notify.sendSystemMessage(Component.translatable(
                                "message.village-quest.kingdom.attack_repaired",
                                state.village(connection.destination()).orElseThrow().name()));
                        }
                    }
                }
            });
    }

    /**
     * Returns true only if the freight advanced the destination's shared market. It returns false
     * when an input is missing, demand cannot be observed, or there is no home need source,
     * village view or snapshot.
     */
    static boolean sharedDemand(LivingKingdomsState state, QuestState quests,
                                LivingVillageNetworkState network, UUID provider, UUID destination,
                                int sequence, Item item, long day) {
        if (state == null || quests == null || network == null || sequence <= 0 || item == null
            || !KingdomMarketDemandService.observe(state, quests, network, provider, destination)) {
            return false;
        }
        Optional<KingdomMarketLedger.HomeNeedSource> source = state.markets().homeNeedSource(destination);
        Optional<LivingKingdomsState.VillageView> town = state.village(destination);
        if (source.isEmpty() || town.isEmpty()) {
            return false;
        }
        // The freight counts against the destination's current market snapshot.
        Optional<LivingVillageNetworkState.VillageSnapshot> current = network.marketSnapshot(source.get().owner(), source.get().index());
        if (current.isEmpty()) {
            return false;
        }
        // Passes the destination's anchor coordinates and the snapshot's type along with the
        // provider, sequence, item and day.
        boolean advanced = network.sharedFreight(source.get().owner(), source.get().index(),
            town.get().legacyKey().anchorX(), town.get().legacyKey().anchorZ(), current.get().type(),
            provider, sequence, item, day);
        // Refresh the observed demand after the freight has been applied.
        KingdomMarketDemandService.observe(state, quests, network, provider, destination);
        return advanced;
    }
}
