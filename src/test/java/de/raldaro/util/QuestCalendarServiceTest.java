/*
 * Runs a real host to check the quest calendar's two modes. In game-day mode, one DAY_TICKS worth
 * of ticks adds a day, and the mode and day survive a restart. In real-day mode, after the saved
 * real day and week are pushed back by editing the world file, the next start catches up by the
 * missed amount. The choose helper plays the owner's setup screen, opening it and saving with a
 * session taken from the view, and checks that the server-side mode flag follows.
 */
package de.raldaro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;
import de.raldaro.data.QuestState;
import de.raldaro.mixin.MarketSavedDataFileInvoker;
import de.raldaro.network.QuestSetupPayloads;
import host.Client;
import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

class QuestCalendarServiceTest {
    @Test
    void gameDaysFollowTheClockRealDaysTheDateAndBothOutlastARestart(@TempDir Path world) throws IOException {
        Host host = Host.start(world);
        try {
            // A new world starts its calendar on today's date.
            assertEquals(TimeUtil.realTimeDay(), QuestCalendarService.currentDay());
            choose(host.join("Alice"), true);
            // The day and week are taken as the baseline after switching to game days.
            long day = QuestCalendarService.currentDay();
            long week = QuestCalendarService.currentWeekCycle();

            host.tick((int) QuestCalendar.DAY_TICKS);
            assertEquals(day + 1, QuestCalendarService.currentDay());
            // The week-cycle value is unchanged after that single day.
            assertEquals(week, QuestCalendarService.currentWeekCycle());

            host = host.restart();
            // The game-day choice was saved, so the restarted server is still in that mode with
            // the same day.
            assertTrue(QuestCalendarService.minecraft());
            assertEquals(day + 1, QuestCalendarService.currentDay());

            // Back to real days; then the server is down from the last day of one week into the next one.
            choose(host.join("Alice"), false);
            // The server stops first so the saved calendar can be edited on disk.
            host.stop();
            // The mixin invoker gives the file behind QuestState's saved-data type.
            Path file = ((MarketSavedDataFileInvoker) host.overworld().getDataStorage())
                    .villageQuest$marketDataFile(QuestState.TYPE.id());
            CompoundTag root = NbtIo.readCompressed(file);
            // The calendar lives under data, then questCalendar, in the saved root.
            CompoundTag calendar = root.getCompoundOrEmpty("data").getCompoundOrEmpty("questCalendar");
            // With the saved real day one behind today, one real day has passed, so the day goes
            // from day + 1 to day + 2; the saved week, 7 behind, makes the week cycle rise by 7.
            calendar.putLong("realDay", TimeUtil.realTimeDay() - 1);
            calendar.putLong("realWeek", TimeUtil.realTimeWeekCycle() - 7);
            NbtIo.writeCompressed(root, file);

            host = Host.start(world);
            assertEquals(day + 2, QuestCalendarService.currentDay());
            assertEquals(week + 7, QuestCalendarService.currentWeekCycle());
        } finally {
            host.stop();
        }
    }

    /** The owner picks the calendar on the setup screen's server side. */
    private static void choose(Client owner, boolean gameDays) {
        owner.send(new QuestSetupPayloads.Open());
        // The session from the latest View payload must be sent back with Save.
        var view = owner.payloads(QuestSetupPayloads.View.class).getLast();
        // The first settings field chooses game days when true and real days when false.
        owner.send(new QuestSetupPayloads.Save(view.session(), true, true, new WorldQuestSettings(gameDays,
                VillageQuestServerConfig.AdventureProfile.STANDARD, true, VillageQuestServerConfig.CaravanVisualMode.FULL),
                true, true));
        assertEquals(gameDays, QuestCalendarService.minecraft());
    }
}
