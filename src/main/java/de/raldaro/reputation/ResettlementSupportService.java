package de.raldaro.reputation;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.ReputationPayloads;
import de.raldaro.village.VillageLifeState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Support a player pledges to a known village that was abandoned. The offer stands while the
 * village is not active; a pledge is kept in the player's trade-route store and is completed once
 * the village is active again.
 */
public final class ResettlementSupportService {
    private ResettlementSupportService() {}

    /** The offer's id follows from the village, so it stays the same across restarts. */
    static UUID id(VillageLifeState.VillageKey village) {
        // A name-based UUID from the village's dimension and anchor, so the same village always
        // gives the same offer id. The prefix keeps these ids apart from ids built from the same
        // coordinates under another name.
        return UUID.nameUUIDFromBytes(("village-quest/resettlement/" + village.dimension() + "/"
                + village.anchorX() + "/" + village.anchorZ()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Flags are stored as "resettlement.<dimension>/<x>/<z>.<field>". Only the fields "accepted"
     * and "completed" are used.
     */
    private static String key(VillageLifeState.VillageKey village, String field) {
        return "resettlement." + village.dimension() + "/" + village.anchorX() + "/" + village.anchorZ() + "." + field;
    }

    /** The offers for the player's contacts that are not active, and every pledge made before. */
    public static List<ReputationPayloads.SupportView> offers(MinecraftServer server, UUID player) {
        PlayerQuestData data = QuestState.get(server).getPlayerData(player);
        VillageLifeState life = VillageLifeState.get(server);
        List<ReputationPayloads.SupportView> offers = new ArrayList<>();
        for (VillageLifeState.VillageKey village : ProtectedVillageIndex.contactVillages(data)) {
            // Any status but ACTIVE counts as open.
            boolean open = life.status(village) != VillageLifeState.Status.ACTIVE;
            boolean accepted = data.hasTradeRouteFlag(key(village, "accepted"));
            // Once the village is active again, it stays listed only if the player pledged, so
            // finished pledges remain visible.
            if (!open && !accepted) continue;
            offers.add(new ReputationPayloads.SupportView(id(village), village, open, accepted,
                    data.hasTradeRouteFlag(key(village, "completed"))));
        }
        return offers;
    }

    /** Pledges support to an open offer not yet taken; false when there is none with that id. */
    public static boolean accept(MinecraftServer server, UUID player, UUID offer) {
        PlayerQuestData data = QuestState.get(server).getPlayerData(player);
        // Matching runs through offers(), so only the player's current contacts can be accepted.
        // An offer whose village is active again, or one already accepted, returns false.
        for (ReputationPayloads.SupportView view : offers(server, player)) {
            if (!view.id().equals(offer) || !view.offered() || view.accepted()) continue;
            data.setTradeRouteFlag(key(view.village(), "accepted"), true);
            QuestState.get(server).setDirty();
            return true;
        }
        return false;
    }

    /** Completes every pledge whose village is active again. */
    public static void reconcile(MinecraftServer server) {
        QuestState state = QuestState.get(server);
        VillageLifeState life = VillageLifeState.get(server);
        boolean changed = false;
        for (PlayerQuestData data : state.getPlayersView().values()) {
            for (VillageLifeState.VillageKey village : ProtectedVillageIndex.contactVillages(data)) {
                // Completion only ever sets the flag. Neither flag is cleared here, so a village
                // that is abandoned again keeps its completed pledge.
                if (data.hasTradeRouteFlag(key(village, "accepted")) && !data.hasTradeRouteFlag(key(village, "completed"))
                        && life.status(village) == VillageLifeState.Status.ACTIVE) {
                    data.setTradeRouteFlag(key(village, "completed"), true);
                    changed = true;
                }
            }
        }
        // Saves only when at least one pledge was completed in this pass.
        if (changed) state.setDirty();
    }
}
