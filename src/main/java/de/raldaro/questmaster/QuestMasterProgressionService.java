package de.raldaro.questmaster;

import de.raldaro.data.QuestState;
import de.raldaro.quest.daily.FirstDailyChoiceService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Which quest master categories a player has opened up. */
public final class QuestMasterProgressionService {
    private QuestMasterProgressionService() {}

    /** Story quests open once the player's first daily is done (the guidance's "first_daily" step). */
    public static boolean isStoryCategoryUnlocked(ServerLevel world, UUID player) {
        // Depends only on the saved first-daily completion. No other condition opens story quests.
        return FirstDailyChoiceService.isCompleted(QuestState.get(world.getServer()).getPlayerData(player));
    }
}
