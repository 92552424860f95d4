/*
 * Drives the quest setup screen and its Open and Save payloads against a started host. Before each
 * test the loader's config folder is moved into the temp directory. After each test it is put
 * back, once the client's presentation has been reset. The tests check that a save from the screen
 * writes world settings into QuestState and the server config, flips the tracker, marks setup
 * completed and opens the journal. Saves from non-editors, stale sessions and cancelled sessions
 * are turned away. World settings with an unknown schema stay locked and are written back
 * unchanged.
 */
package de.raldaro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.client.config.VillageQuestClientConfig;
import de.raldaro.client.screen.JournalScreen;
import de.raldaro.client.screen.QuestSetupScreen;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.mixin.MarketSavedDataFileInvoker;
import de.raldaro.network.Payloads;
import de.raldaro.network.QuestSetupPayloads;
import host.Client;
import host.Host;
import host.Loader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

class QuestSetupServiceTest {
    /**
     * The world settings a save is expected to hold once the screen's "Real days" option is
     * clicked; the other tests send them directly.
     */
    private static final WorldQuestSettings GAME_DAYS = new WorldQuestSettings(true,
            VillageQuestServerConfig.AdventureProfile.STANDARD, true, VillageQuestServerConfig.CaravanVisualMode.FULL);

    @TempDir
    Path world;
    private Path config;
    private Host host;

    @BeforeEach
    void start() {
        // The screen saves the player's own settings into the client's config folder.
        config = Loader.INSTANCE.getConfigDir();
        Loader.INSTANCE.setConfigDir(world.resolve("config"));
        host = Host.start(world.resolve("world"));
    }

    @AfterEach
    void stop() {
        host.stop();
        // The client's settings are sent on every join: later tests start from the recommended ones.
        VillageQuestClientConfig.get().savePresentation(VillageQuestClientConfig.Presentation.recommended());
        Loader.INSTANCE.setConfigDir(config);
    }

    @Test
    void ownerSavesWorldSettingsAndTrackerFromTheScreen() {
        Client alice = host.join("Alice");
        PlayerQuestData data = QuestState.get(host.server()).getPlayerData(alice.player().getUUID());
        // The tracker value is read first, so clicking the button that shows its current state
        // flips it, which the check against !tracker confirms.
        boolean tracker = data.isQuestTrackerEnabled();

        alice.send(new QuestSetupPayloads.Open());
        assertInstanceOf(QuestSetupScreen.class, alice.minecraft().gui.screen());
        alice.clickText("Real days");
        // The label is built from the current value, so the click finds the button whichever way
        // the tracker started.
        alice.clickText("Quest tracker: " + (tracker ? "On" : "Off"));
        alice.clickText("Save");

        assertEquals(GAME_DAYS, QuestState.get(host.server()).worldQuestSettings());
        assertEquals(GAME_DAYS, VillageQuestServerConfig.get().worldSettings());
        assertEquals(!tracker, data.isQuestTrackerEnabled());
        assertTrue(data.hasMilestoneFlag(QuestSetupService.COMPLETED));
        assertInstanceOf(JournalScreen.class, alice.minecraft().gui.screen());

        // Closing with × cancels: the journal comes back and the session is gone.
        alice.send(new QuestSetupPayloads.Open());
        // The session of the newest View is kept so a save can be replayed after the cancel.
        UUID session = alice.payloads(QuestSetupPayloads.View.class).getLast().session();
        // Journal payloads are counted before the × click, so a count one higher shows exactly one
        // journal was sent back.
        int journals = alice.payloads(Payloads.JournalPayload.class).size();
        alice.clickText("\u00d7");
        assertEquals(journals + 1, alice.payloads(Payloads.JournalPayload.class).size());
        // A save through the cancelled session gets status 3 and leaves the world settings as they
        // were.
        alice.send(save(session, WorldQuestSettings.recommended()));
        assertEquals(3, lastView(alice).status());
        assertEquals(GAME_DAYS, QuestState.get(host.server()).worldQuestSettings());
    }

    @Test
    void personalSettingsHoldAfterARejoin() {
        Client alice = host.join("Alice");
        alice.chat("/vq journal");
        alice.clickText("Settings");
        alice.clickText("Caravan notices: On");
        alice.clickText("Save");
        assertFalse(ClientPreferenceService.caravanEventNotifications(alice.player()));

        alice.leave();
        assertFalse(ClientPreferenceService.caravanEventNotifications(host.join("Alice").player()));
    }

    @Test
    void onlyEditorsWithAnUnchangedSessionChangeTheWorld() {
        Client alice = host.join("Alice");
        Client bob = host.join("Bob");

        bob.send(new QuestSetupPayloads.Open());
        // The second player is not an operator, so the view is not editable, and a save through it
        // gets status 1.
        assertFalse(lastView(bob).editable());
        bob.send(save(lastView(bob).session(), GAME_DAYS));
        assertEquals(1, lastView(bob).status());

        // Once opped, the second player opens a session before the first one saves; that earlier
        // save makes the second session stale, so it gets status 2 and the first player's settings
        // stay.
        host.server().getPlayerList().op(bob.player().nameAndId());
        bob.send(new QuestSetupPayloads.Open());
        UUID bobSession = lastView(bob).session();
        alice.send(new QuestSetupPayloads.Open());
        alice.send(save(lastView(alice).session(), GAME_DAYS));
        bob.send(save(bobSession, WorldQuestSettings.recommended()));
        assertEquals(2, lastView(bob).status());
        assertEquals(GAME_DAYS, QuestState.get(host.server()).worldQuestSettings());
    }

    @Test
    void settingsFromAnUnknownVersionAreKeptAndLocked() throws IOException {
        host.join("Alice");
        // The host is stopped before the file is edited, so the next start reads the edited file.
        host.stop();
        // The data file path comes through a mixin invoker on the overworld's data storage, keyed
        // by the quest state's id.
        Path file = ((MarketSavedDataFileInvoker) host.overworld().getDataStorage())
                .villageQuest$marketDataFile(QuestState.TYPE.id());
        CompoundTag root = NbtIo.readCompressed(file);
        CompoundTag future = new CompoundTag();
        // Schema 2 with a key the code doesn't know is what the test treats as settings from an
        // unknown version.
        future.putInt("schema", 2);
        future.putString("pace", "brisk");
        root.getCompoundOrEmpty("data").put("worldQuestSettings", future);
        NbtIo.writeCompressed(root, file);

        host = Host.start(world.resolve("world"));
        Client alice = host.join("Alice");
        alice.send(new QuestSetupPayloads.Open());
        assertFalse(lastView(alice).editable());
        alice.send(save(lastView(alice).session(), GAME_DAYS));
        assertEquals(1, lastView(alice).status());
        // While the stored settings are locked, the server config keeps the recommended ones.
        assertEquals(WorldQuestSettings.recommended(), VillageQuestServerConfig.get().worldSettings());
        // Saving only the personal options still writes the state; the unknown settings go back as they came.
        alice.send(new QuestSetupPayloads.Save(lastView(alice).session(), true, false, GAME_DAYS, false, true));
        // The completed flag being set shows this save went through even though the world settings
        // are locked.
        assertTrue(QuestState.get(host.server()).getPlayerData(alice.player().getUUID())
                .hasMilestoneFlag(QuestSetupService.COMPLETED));
        host.stop();
        // The whole compound, schema and unknown key included, must come back equal to what was
        // written.
        assertEquals(future, NbtIo.readCompressed(file).getCompoundOrEmpty("data").get("worldQuestSettings"));
    }

    /**
     * Every flag is true, so the world settings are part of each save made through this helper.
     */
    private static QuestSetupPayloads.Save save(UUID session, WorldQuestSettings settings) {
        return new QuestSetupPayloads.Save(session, true, true, settings, true, true);
    }

    private static QuestSetupPayloads.View lastView(Client client) {
        // Each send is followed by reading the newest View, which is taken as the reply to that
        // send.
        return client.payloads(QuestSetupPayloads.View.class).getLast();
    }
}
