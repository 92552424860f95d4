package de.raldaro.shrine;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * The guild's welcome: the first village a player meets becomes the welcome village, and greeting
 * three of its villagers completes the welcome, which opens the village's notice board requests.
 */
public final class VillageWelcomeService {
    static final String ACTIVE = "guild_intro.welcome_active";
    static final String COMPLETED = "guild_intro.welcome_completed";
    /** Slot of the welcome village, stored one-based so that 0 means none. */
    static final String VILLAGE = "guild_intro.welcome_village";
    static final String GREETINGS = "guild_intro.welcome_greetings";
    /** Comma list of the villagers already greeted, so each counts once. */
    static final String GREETED = "guild_intro.welcome_greeted";
    static final int REQUIRED_GREETINGS = 3;

    private VillageWelcomeService() {}

    public static boolean isCompleted(PlayerQuestData data) {
        return data != null && data.hasTradeRouteFlag(COMPLETED);
    }

    /** Moves the welcome village from the old slot to the new one; false if it was not the old one. */
    public static boolean rebind(PlayerQuestData next, int oldIndex, int newIndex) {
        // VILLAGE is stored one-based, so a stored 4 matches oldIndex 3. The new slot must be
        // below the player's historical village count.
        if (next == null || oldIndex < 0 || newIndex < 0
                || newIndex >= VillageBondService.historicalVillageCount(next)
                || next.getTradeRouteInt(VILLAGE) - 1 != oldIndex) return false;
        next.setTradeRouteInt(VILLAGE, newIndex + 1);
        return true;
    }

    /**
     * Talking to a villager starts the welcome in its village; each further villager of that
     * village greeted counts once, until three complete it.
     */
    public static void onVillagerContact(ServerLevel world, ServerPlayer player, Villager villager) {
        if (world == null || player == null || villager == null || player.isSpectator()) return;
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        // A completed welcome never starts again.
        if (isCompleted(data)) return;
        ShadowsTradeRoadEncounterService.VillageMarker marker =
                ShadowsTradeRoadEncounterService.currentVillage(world, villager.blockPosition());
        if (marker == null) return;
        VillageContactService.Establishment contact =
                VillageContactService.establish(world, player.getUUID(), marker);
        // Only a village where the contact is accepted counts toward the welcome.
        if (!contact.accepted()) return;
        // The first accepted contact starts the welcome and fixes its village. Later contacts
        // never move it.
        if (!data.hasTradeRouteFlag(ACTIVE)) {
            data.setTradeRouteFlag(ACTIVE, true);
            data.setTradeRouteInt(VILLAGE, contact.index() + 1);
            data.setTradeRouteInt(GREETINGS, 0);
            data.setTradeRouteString(GREETED, "");
        }
        // While the welcome runs, villagers of any other village are ignored.
        if (data.getTradeRouteInt(VILLAGE) - 1 != contact.index()) return;
        // Splitting an empty list gives one blank entry, which removeIf drops.
        List<String> greeted = new ArrayList<>(Arrays.asList(data.getTradeRouteString(GREETED).split(",")));
        greeted.removeIf(String::isBlank);
        String id = villager.getUUID().toString();
        // Talking to the same villager again adds nothing.
        if (greeted.contains(id)) return;
        greeted.add(id);
        data.setTradeRouteString(GREETED, String.join(",", greeted));
        int greetings = data.getTradeRouteInt(GREETINGS) + 1;
        data.setTradeRouteInt(GREETINGS, greetings);
        if (greetings >= REQUIRED_GREETINGS) {
            data.setTradeRouteFlag(ACTIVE, false);
            data.setTradeRouteFlag(COMPLETED, true);
            player.sendSystemMessage(Component.translatable("message.village-quest.welcome.completed"));
        } else {
            player.sendSystemMessage(Component.translatable("message.village-quest.welcome.greeted",
                    greetings, REQUIRED_GREETINGS));
        }
        // A freshly started welcome always gets here, since its slot matches and its list is
        // empty. Its setup is therefore saved too.
        state.setDirty();
    }
}
