/*
 * Exposes the current quest day, week cycle and reset countdown. Each query first samples the
 * saved `QuestCalendar` with the configured mode, the overworld clock and the real-time counters.
 * The state is marked dirty whenever the calendar reports a change. Reading a value therefore also
 * advances the calendar. Between `stop` and the next `start`, sampling yields null and callers
 * fall back to plain real-time values.
 */
package de.raldaro.util;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.data.QuestState;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class QuestCalendarService {
    /**
     * Set by `start` and cleared by `stop`. While it is null, no calendar is read or updated.
     */
    private static MinecraftServer server;

    private QuestCalendarService() {
    }

    public static void start(MinecraftServer server) {
        QuestCalendarService.server = server;
        sample();
    }

    public static void stop() {
        server = null;
    }

    private static QuestCalendar sample() {
        if (server == null) {
            return null;
        }
        QuestState state = QuestState.get(server);
        QuestCalendar calendar = state.questCalendar();
        if (calendar.update(minecraft(), server.overworld().getOverworldClockTime(),
                TimeUtil.realTimeDay(), TimeUtil.realTimeWeekCycle())) {
            state.setDirty();
        }
        return calendar;
    }

    public static boolean minecraft() {
        return VillageQuestServerConfig.get().minecraftQuestCalendar();
    }

    public static long currentDay() {
        QuestCalendar calendar = sample();
        return calendar == null ? TimeUtil.realTimeDay() : calendar.day();
    }

    public static long currentWeekCycle() {
        QuestCalendar calendar = sample();
        return calendar == null ? TimeUtil.realTimeWeekCycle() : calendar.week();
    }

    public static Component remaining(boolean weekly) {
        QuestCalendar calendar = sample();
        if (minecraft() && calendar != null) {
            long ticks = calendar.remainingTicks(weekly);
            // Divides by 240 ticks, which is a hundredth of a 24000-tick day, and rounds up to
            // that step. So 18000 ticks shows 0.75, and a single tick still shows 0.01.
            double days = Math.ceil(ticks / 240.0) / 100.0;
            return Component.translatable("screen.village-quest.questmaster.minecraft_reset",
                    String.format(Locale.ROOT, "%.2f", days));
        }
        // Used when the configured mode is real time or no server is running.
        return Component.literal(TimeUtil.compactResetDuration(weekly
                ? TimeUtil.millisUntilNextWeeklyReset()
                : TimeUtil.millisUntilNextDailyReset()));
    }
}
