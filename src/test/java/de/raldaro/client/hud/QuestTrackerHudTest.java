package de.raldaro.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.config.QuestTrackerFocus;
import de.raldaro.network.Payloads;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import host.Client;
import host.Host;

/** The tracker HUD draws the rows the server sends while the tracker is on; only the one pinned in the journal when so chosen. */
class QuestTrackerHudTest {
    @Test
    void trackerDrawsRunningQuestsAndOnlyThePinnedOne(@TempDir Path world) {
        Host host = Host.start(world);
        Client alex = host.join("Alex");
        try {
            FirstDailyChoiceService.accept(host.overworld(), alex.player(), DailyQuestService.DailyQuestType.HONEY);
            WeeklyQuestService.accept(host.overworld(), alex.player());
            // One second of ticks lets the server send the tracker rows.
            host.tick(20);
            List<String> hud = alex.hud();
            // The daily's title comes first, and the weekly's last objective line comes last.
            assertEquals(List.of("Honey for the Apiary", "Stock the Bakehouse", "Baked potatoes 0/19"), List.of(hud.getFirst(),
                    hud.get(hud.indexOf("Stock the Bakehouse")), hud.getLast()), hud.toString());

            // Pinned in the journal with "only pinned", the daily is the one row; once it ends, the focus goes and every row is back.
            alex.chat("/vq journal");
            alex.clickText("Pin next");
            alex.clickText("Only pinned");
            assertTrue(alex.screen().contains("Pinned on the tracker: Honey for the Apiary"), alex.screen());
            // The panel is 540 x 300, centred in the 640 x 360 window; the click is 15 px in from
            // its right edge and 13 px below its top, at 575, 43.
            alex.click((640 - 540) / 2 + 540 - 15, (360 - 300) / 2 + 13);
            assertEquals("Honey for the Apiary", alex.hud().getFirst());
            assertFalse(alex.hud().contains("Stock the Bakehouse"), alex.hud().toString());
            alex.send(new Payloads.JournalActionPayload(0));
            host.tick(20);
            assertEquals("Stock the Bakehouse", alex.hud().getFirst());

            // The tracker action turns the tracker off, so no rows are drawn.
            alex.send(new Payloads.QuestTrackerActionPayload());
            assertTrue(alex.hud().isEmpty(), alex.hud().toString());
        } finally {
            // The only-pinned choice is client state that outlives the host, so it is toggled back
            // for later tests.
            alex.act(() -> QuestTrackerFocus.current().toggleOnlyPinned());
            host.stop();
        }
    }
}
