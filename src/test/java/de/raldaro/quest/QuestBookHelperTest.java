package de.raldaro.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.JournalScreen;
import de.raldaro.network.Payloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import host.Client;
import host.Host;

/**
 * /vq journal opens the journal, which lists every running quest with its cancel action and toggles the tracker; the
 * tracker shows them short. A journal the player closed is not sent again.
 */
class QuestBookHelperTest {
    @Test
    void journalListsRunningQuestsCancelsOneTogglesTheTrackerAndCloses(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            FirstDailyChoiceService.accept(host.overworld(), alex.player(), DailyQuestService.DailyQuestType.HONEY);
            WeeklyQuestService.accept(host.overworld(), alex.player());
            alex.chat("/vq journal");
            assertInstanceOf(JournalScreen.class, alex.minecraft().gui.screen());
            Payloads.JournalPayload journal = journal(alex);
            // Ids are "daily:<type>" and "weekly:<quest name in lower case>", daily first.
            assertEquals(List.of("daily:honey", "weekly:" + WeeklyQuestService.activeQuest(host.overworld(),
                    alex.player().getUUID()).name().toLowerCase()), journal.quests().stream().map(q -> q.entry().id()).toList());
            // The cancel codes are the ones JournalActionPayload carries: 0 for the daily, 1 for
            // the weekly.
            assertEquals(List.of(0, 1), journal.quests().stream().map(JournalActiveQuest::cancelAction).toList());
            assertTrue(journal.dailyActive() && journal.weeklyActive());

            // The tracker, sent once a second, carries the same quests with their short objective.
            host.tick(20);
            List<TrackerEntry> rows = alex.payloads(Payloads.QuestTrackerPayload.class).getLast().entries();
            assertEquals(journal.quests().stream().map(JournalActiveQuest::entry).toList(), rows);
            assertTrue(!rows.getFirst().shortObjective().getString().isEmpty());

            // Cancelling the daily resends the journal with only the weekly left.
            alex.send(new Payloads.JournalActionPayload(0));
            assertEquals(List.of(1), journal(alex).quests().stream().map(JournalActiveQuest::cancelAction).toList());

            // The journal's button toggles the tracker, and the open journal names the new state.
            boolean shown = alex.payloads(Payloads.QuestTrackerPayload.class).getLast().enabled();
            alex.clickText(shown ? "Hide tracker" : "Show tracker");
            assertEquals(!shown, alex.payloads(Payloads.QuestTrackerPayload.class).getLast().enabled());
            assertTrue(alex.screen().contains(shown ? "Show tracker" : "Hide tracker"), alex.screen());

            // The close box (the 540 x 300 panel drawn unscaled in the 640 x 360 window) ends the journal's session.
            alex.click((640 - 540) / 2 + 540 - 15, (360 - 300) / 2 + 13);
            assertNull(alex.minecraft().gui.screen());
            int journals = alex.payloads(Payloads.JournalPayload.class).size();
            // After closing, the weekly's cancel is dropped: no journal comes back and no screen
            // reopens.
            alex.send(new Payloads.JournalActionPayload(1));
            assertEquals(journals, alex.payloads(Payloads.JournalPayload.class).size());
            assertNull(alex.minecraft().gui.screen());
        } finally {
            host.stop();
        }
    }

    private static Payloads.JournalPayload journal(Client client) {
        return client.payloads(Payloads.JournalPayload.class).getLast();
    }
}
