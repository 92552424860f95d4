package de.raldaro.quest.daily;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A new player's first daily: chosen freely from every type instead of the day's offers, rewarded
 * under the "intro" key. Its state is two trade-route flags.
 */
public final class FirstDailyChoiceService {
    /**
     * Both keys are trade-route flags on the player's data. ACTIVE is set when a first daily
     * starts. COMPLETED is what finally closes the choice.
     */
    static final String ACTIVE = "guild_intro.first_daily_active";
    static final String COMPLETED = "guild_intro.first_daily_completed";

    private FirstDailyChoiceService() {
    }

    /** Open until the first daily is chosen; gone once it runs or is done. */
    public static boolean canChoose(PlayerQuestData data) {
        return !isCompleted(data) && !isActive(data);
    }

    public static boolean isActive(PlayerQuestData data) {
        // The flag alone does not make the daily active. Once the player has no active daily slot
        // this is false, so canChoose opens again unless COMPLETED is set.
        return data.hasTradeRouteFlag(ACTIVE) && data.hasActiveDailySlot();
    }

    public static boolean isCompleted(PlayerQuestData data) {
        return data.hasTradeRouteFlag(COMPLETED);
    }

    /** Starts the chosen type as the player's first daily, at the player's target profile. */
    public static boolean accept(ServerLevel world, ServerPlayer player, DailyQuestService.DailyQuestType type) {
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
        // DailyQuestService.start is not called when the choice is closed. ACTIVE is set only
        // after a successful start, so a failed start leaves the choice open.
        if (!canChoose(data) || !DailyQuestService.start(world, player, type, data.getDailyTargetProfile(), "intro")) {
            return false;
        }
        data.setTradeRouteFlag(ACTIVE, true);
        return true;
    }

    /**
     * Players who earned a daily reward before the first-daily flow existed count as having done
     * it; true when the data changed.
     */
    public static boolean migratePre24Progress(PlayerQuestData data) {
        // A last reward day of -1 means no daily reward yet, so nothing changes. Already completed
        // also returns false, so running this again reports no change.
        if (isCompleted(data) || data.getLastRewardDay() == -1L) {
            return false;
        }
        data.setTradeRouteFlag(COMPLETED, true);
        return true;
    }
}
