/*
 * Walks an operator through the whole UI tour that a chat command starts, checking at each step
 * that the open screen's class is the one mapped to that step's family. Steps are visited in the
 * order of UiTestTourSteps.ALL. Each step reads the current screen, draws it once, then presses
 * the NEXT key on it to move on. After the loop the admin journal screen stays open until Escape
 * ends the tour. A family missing from SCREENS maps to null, so its equality check fails.
 */
package de.raldaro.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.commands.UiTestTourSteps;
import host.Client;
import host.Host;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** An operator starts the UI tour with /vq uitour; its N key walks it through every step's screen. */
class UiTestTourTest {
    /**
     * Key codes handed to keyPressed; the loop relies on the first moving the tour on and the
     * second ending it.
     */
    private static final int NEXT = 17, ESCAPE = 41;
    private static final Map<String, Class<? extends Screen>> SCREENS = Map.ofEntries(
            Map.entry("friends", FriendsQuestScreen.class), Map.entry("market", MarketScreen.class),
            Map.entry("journal", JournalScreen.class), Map.entry("questmaster", QuestMasterScreen.class),
            Map.entry("trust", ReparationScreen.class), Map.entry("pilgrim", PilgrimTradeScreen.class),
            Map.entry("prosperity", ProsperityScreen.class), Map.entry("noticeboard", GuildNoticeBoardScreen.class),
            Map.entry("noticejourney", NoticeJourneyScreen.class), Map.entry("dispatch", RegionalDispatchScreen.class),
            Map.entry("caravan", CaravanMasterScreen.class), Map.entry("wayshrine", WayshrineScreen.class),
            Map.entry("routes", TradeRouteMapScreen.class), Map.entry("guildpath", GuildPathScreen.class),
            Map.entry("building", BuildingScreen.class), Map.entry("villagecheck", VillageCheckScreen.class),
            Map.entry("reward", VanillaRewardScreen.class), Map.entry("adminjournal", AdminJournalScreen.class));

    @Test
    void theTourOpensEveryStepsScreen(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            // Opping comes before the chat line, because the tour is an operator command.
            host.server().getPlayerList().op(client.player().nameAndId());
            client.chat("/vq uitour");
            for (int step = 0; step < UiTestTourSteps.ALL.size(); step++) {
                UiTestTourSteps.Step at = UiTestTourSteps.ALL.get(step);
                Screen screen = client.minecraft().gui.screen();
                assertNotNull(screen, "no screen at step " + step + " " + at);
                // The step record is part of the message, so a failure names the family that
                // opened the wrong screen.
                assertEquals(SCREENS.get(at.family()), screen.getClass(), "step " + step + " " + at);
                // Drawn once: a screen that fails on its sample data fails here.
                assertNotNull(client.screen());
                // The press goes to the screen captured above, so the next pass reads whatever
                // screen the tour opened in response.
                client.act(() -> screen.keyPressed(new KeyEvent(NEXT, 0, 0)));
            }
            // The last step holds; Escape ends the tour and closes its screen.
            Screen last = client.minecraft().gui.screen();
            // The last NEXT press leaves the final step's screen in place instead of closing it.
            assertTrue(last instanceof AdminJournalScreen);
            client.act(() -> last.keyPressed(new KeyEvent(ESCAPE, 0, 0)));
            assertNull(client.minecraft().gui.screen());
            // Escape has to end the tour state as well as close the screen; both are checked.
            assertFalse(UiTestTour.active());
        } finally {
            host.stop();
        }
    }
}
