/*
 * Holds the player's presentation settings and the quest-progress sound volume as one lazily
 * created instance, backed by a properties file under the game's config folder. The first get()
 * reads the file once; missing keys fall back to the recommended values, and a missing or
 * unreadable file leaves every setting at its default. savePresentation writes the whole file and
 * rolls back on failure, and sendPreferences pushes the server's subset of the settings whenever
 * the client can send them.
 */
package de.raldaro.client.config;

import de.raldaro.VillageQuest;
import de.raldaro.network.Payloads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/** The player's own client settings, kept in the config folder for every world. */
public final class VillageQuestClientConfig {
    /**
     * Set once by get(), which is synchronized so that two threads cannot load two instances.
     */
    private static VillageQuestClientConfig instance;

    private final Path path;
    /**
     * Stays at the recommended values when there is no file to read.
     */
    private Presentation presentation = Presentation.recommended();
    /**
     * Only load() changes this value; save() writes whatever is held.
     */
    private float questProgressSoundVolume = 1.0F;

    /**
     * What the player sees and hears: the quest tracker and minimap (also kept per player on the
     * server), quest and caravan notifications, progress sounds and NPC speech bubbles.
     */
    public record Presentation(boolean tracker, boolean minimap, boolean questNotifications,
                               boolean caravanNotifications, boolean sounds, boolean speechBubbles) {
        public static Presentation recommended() {
            return new Presentation(true, true, true, true, true, true);
        }
    }

    private VillageQuestClientConfig(Path path) {
        this.path = path;
    }

    /** Loaded from disk on first use. */
    public static synchronized VillageQuestClientConfig get() {
        // Loaded on the first call only; later calls return the same instance without reading the
        // file again.
        if (instance == null) {
            instance = load(FabricLoader.getInstance().getConfigDir().resolve("village-quest/client.properties"));
        }
        return instance;
    }

    public Presentation presentation() {
        return presentation;
    }

    public boolean speechBubblesEnabled() {
        return presentation.speechBubbles();
    }

    /** Between 0 and 1. */
    public float questProgressSoundVolume() {
        return questProgressSoundVolume;
    }

    /** Keeps the settings and writes them to disk; false (settings unchanged) when writing fails. */
    public boolean savePresentation(Presentation next) {
        Presentation previous = presentation;
        // Set before saving because save() writes the current field; on failure the previous
        // settings are put back.
        presentation = next;
        if (save()) return true;
        presentation = previous;
        return false;
    }

    /** Tells the server what it keeps of these settings: the tracker default, notifications and sounds. */
    public void sendPreferences() {
        // Nothing is sent while not connected or when the server does not accept this channel; the
        // minimap and speech-bubble settings are never sent.
        if (!ClientPlayNetworking.canSend(Payloads.ClientPreferencesPayload.ID)) return;
        ClientPlayNetworking.send(new Payloads.ClientPreferencesPayload(presentation.tracker(),
                presentation.questNotifications(), presentation.caravanNotifications(), presentation.sounds(),
                questProgressSoundVolume));
    }

    private static VillageQuestClientConfig load(Path path) {
        VillageQuestClientConfig config = new VillageQuestClientConfig(path);
        // Without a file, nothing is written now; the file first appears on the next successful
        // save.
        if (!Files.isRegularFile(path)) return config;
        try (InputStream input = Files.newInputStream(path)) {
            Properties values = new Properties();
            values.load(input);
            Presentation defaults = Presentation.recommended();
            // Each key falls back on its own, so a file missing one setting keeps the others.
            config.presentation = new Presentation(
                    flag(values, "tracker", defaults.tracker()),
                    flag(values, "minimap", defaults.minimap()),
                    flag(values, "quest_notifications", defaults.questNotifications()),
                    flag(values, "caravan_notifications", defaults.caravanNotifications()),
                    flag(values, "sounds", defaults.sounds()),
                    flag(values, "speech_bubbles", defaults.speechBubbles()));
            try {
                float volume = Float.parseFloat(values.getProperty("quest_progress_sound_volume", "1.0"));
                // A hand-edited value out of range or not a number falls back to full volume.
                config.questProgressSoundVolume = volume >= 0.0F && volume <= 1.0F ? volume : 1.0F;
            } catch (NumberFormatException invalid) {
                config.questProgressSoundVolume = 1.0F;
            }
        } catch (IOException failure) {
            // When reading fails, the settings parsed before the failure are kept and the rest
            // stay at their defaults.
            VillageQuest.LOGGER.warn("Could not read the client config", failure);
        }
        return config;
    }

    private static boolean flag(Properties values, String key, boolean fallback) {
        String value = values.getProperty(key);
        // Only "true" in any letter case reads as true; any other text, such as "yes", reads as
        // false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private boolean save() {
        Properties values = new Properties();
        values.setProperty("tracker", Boolean.toString(presentation.tracker()));
        values.setProperty("minimap", Boolean.toString(presentation.minimap()));
        values.setProperty("quest_notifications", Boolean.toString(presentation.questNotifications()));
        values.setProperty("caravan_notifications", Boolean.toString(presentation.caravanNotifications()));
        values.setProperty("sounds", Boolean.toString(presentation.sounds()));
        values.setProperty("speech_bubbles", Boolean.toString(presentation.speechBubbles()));
        // The volume is written back each time, so a value that was reset while loading replaces
        // the hand-edited one.
        values.setProperty("quest_progress_sound_volume", Float.toString(questProgressSoundVolume));
        try {
            Files.createDirectories(path.getParent());
            // An existing file is truncated and fully rewritten with every key.
            try (OutputStream output = Files.newOutputStream(path)) {
                values.store(output, "Quest client settings");
            }
            return true;
        } catch (IOException failure) {
            VillageQuest.LOGGER.warn("Could not save the client config", failure);
            return false;
        }
    }
}
