package de.raldaro.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.screen.JournalScreen;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import host.Client;
import host.Host;

/** The journal lists every running quest with its cancel action; the tracker shows them short and toggles. */
class QuestBookHelperTest {
    @Test
    void journalListsRunningQuestsCancelsOneAndTogglesTheTracker(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            FirstDailyChoiceService.accept(host.overworld(), alex.player(), DailyQuestService.DailyQuestType.HONEY);
            WeeklyQuestService.accept(host.overworld(), alex.player());
            // The setup screen's back button opens the journal.
            alex.send(new QuestSetupPayloads.Open());
            QuestSetupPayloads.View setup = alex.payloads(QuestSetupPayloads.View.class).getLast();
            alex.send(new QuestSetupPayloads.Save(setup.session(), false, false, setup.settings(), true, true));
            assertInstanceOf(JournalScreen.class, alex.minecraft().gui.screen());
            Payloads.JournalPayload journal = journal(alex);
            assertEquals(List.of("daily:honey", "weekly:" + WeeklyQuestService.activeQuest(host.overworld(),
                    alex.player().getUUID()).name().toLowerCase()), journal.quests().stream().map(q -> q.entry().id()).toList());
            assertEquals(List.of(0, 1), journal.quests().stream().map(JournalActiveQuest::cancelAction).toList());
            assertTrue(journal.dailyActive() && journal.weeklyActive());

            // The tracker, sent once a second, carries the same quests with their short objective.
            host.tick(20);
            List<TrackerEntry> rows = alex.payloads(Payloads.QuestTrackerPayload.class).getLast().entries();
            assertEquals(journal.quests().stream().map(JournalActiveQuest::entry).toList(), rows);
            assertTrue(!rows.getFirst().shortObjective().getString().isEmpty());

            alex.send(new Payloads.JournalActionPayload(0));
            assertEquals(List.of(1), journal(alex).quests().stream().map(JournalActiveQuest::cancelAction).toList());

            boolean shown = alex.payloads(Payloads.QuestTrackerPayload.class).getLast().enabled();
            alex.send(new Payloads.QuestTrackerActionPayload());
            assertEquals(!shown, alex.payloads(Payloads.QuestTrackerPayload.class).getLast().enabled());
        } finally {
            host.stop();
        }
    }

    private static Payloads.JournalPayload journal(Client client) {
        return client.payloads(Payloads.JournalPayload.class).getLast();
    }
}
