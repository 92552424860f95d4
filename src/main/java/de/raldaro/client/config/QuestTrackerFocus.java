/*
 * Keeps one HUD focus per world and player: a tracked quest id, an encoded title and an
 * only-pinned flag, stored as a properties file. current() builds a scope string from the server
 * address or the singleplayer world path plus the player UUID, and reloads from disk only when
 * that scope changes. Otherwise it returns the cached instance. toggle, toggleOnlyPinned and
 * reconcile change that instance and write it back through save. Ids without a colon are matched
 * by id and title together; ids with a colon are matched by id alone.
 */
package de.raldaro.client.config;

import com.mojang.serialization.JsonOps;

import de.raldaro.VillageQuest;
import de.raldaro.quest.TrackerEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.storage.LevelResource;

/** Personal HUD focus, stored locally per world and player. */
public final class QuestTrackerFocus {
    private static final Set<String> QUESTS = Set.of("daily", "weekly", "story", "special", "pilgrim");
    /**
     * Scope of the instance in current; starts empty, so the first call with a player and a world
     * always loads.
     */
    private static String scope = "";
    /**
     * Starts pathless, so save does nothing until a world scope has been loaded.
     */
    private static QuestTrackerFocus current = new QuestTrackerFocus(null);

    private final Path path;
    /**
     * Empty means nothing is focused.
     */
    private String quest = "";
    /**
     * Encoded title, checked only for ids without a colon; reconcile clears it once a full id is
     * resolved.
     */
    private String title = "";
    private boolean onlyPinned;

    QuestTrackerFocus(Path path) {
        this.path = path;
    }

    public static QuestTrackerFocus current() {
        Minecraft client = Minecraft.getInstance();
        // With no player, or with neither a remote nor an integrated server, the previous scope's
        // instance is returned unchanged.
        if (client == null || client.player == null) return current;

        String world;
        if (client.getCurrentServer() != null) {
            world = "server:" + client.getCurrentServer().ip;
        } else if (client.getSingleplayerServer() != null) {
            world = "world:" + client.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize();
        } else {
            return current;
        }

        // Adding the player UUID gives the same world separate files for different players.
        String next = world + ":player:" + client.player.getUUID();
        if (!next.equals(scope)) {
            scope = next;
            // Hashing the scope gives a fixed 64-character hex name, so characters from addresses
            // or paths never reach the file name.
            Path file = FabricLoader.getInstance().getConfigDir()
                    .resolve("village-quest/tracker-focus")
                    .resolve(digest(next) + ".properties");
            current = load(file);
        }
        return current;
    }

    static String digest(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Encodes the component to JSON and uses its text; null, a failed encode or more than 4096
     * characters yields an empty string, which toggle refuses to track.
     */
    private static String identity(Component title) {
        return title == null ? "" : ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, title).result()
                .map(Object::toString)
                .filter(s -> s.length() <= 4096)
                .orElse("");
    }

    public String quest() {
        return quest;
    }

    public boolean onlyPinned() {
        return onlyPinned;
    }

    public boolean matches(String id, Component value) {
        return quest.equals(id) && (id.contains(":") || title.equals(identity(value)));
    }

    /**
     * An invalid id is ignored without saving. Toggling the focused entry clears the focus; any
     * other entry replaces it.
     */
    public void toggle(String id, Component value) {
        if (!TrackerEntry.validId(id)) return;
        if (matches(id, value)) {
            quest = "";
            title = "";
        } else {
            String identity = identity(value);
            if (identity.isEmpty()) return;
            quest = id;
            title = identity;
        }
        save();
    }

    public void toggleOnlyPinned() {
        onlyPinned = !onlyPinned;
        save();
    }

    /**
     * If the focused id is still active and matches, nothing changes. A focus on a bare category
     * such as "weekly" with title T is moved to the only active "weekly:..." entry whose title is
     * T, for example "weekly:a". With zero or several such entries, or a missing full id, the
     * focus is cleared and saved.
     */
    public void reconcile(Map<String, Component> active) {
        if (quest.isEmpty()) return;
        if (active.containsKey(quest) && matches(quest, active.get(quest))) return;
        if (!quest.contains(":")) {
            String category = quest;
            List<Map.Entry<String, Component>> matches = active.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(category + ":") && title.equals(identity(e.getValue())))
                    .toList();
            if (matches.size() == 1) {
                quest = matches.getFirst().getKey();
                title = "";
                save();
                return;
            }
        }
        quest = "";
        title = "";
        save();
    }

    /**
     * A missing file gives an empty focus that still has its path, so the next save creates the
     * file.
     */
    static QuestTrackerFocus load(Path path) {
        QuestTrackerFocus focus = new QuestTrackerFocus(path);
        if (!Files.isRegularFile(path)) return focus;
        try (InputStream input = Files.newInputStream(path)) {
            Properties values = new Properties();
            values.load(input);
            String id = values.getProperty("quest", "");
            String title = values.getProperty("title", "");
            // A stored focus is kept only if its id is valid and it is a full id or has a
            // non-empty title of at most 4096 characters; otherwise the focus stays empty.
            if (TrackerEntry.validId(id) && (id.contains(":") || (!title.isEmpty() && title.length() <= 4096))) {
                focus.quest = id;
                focus.title = title;
            }
            // Read even when the focus was rejected; any value other than "true", ignoring case,
            // becomes false.
            focus.onlyPinned = Boolean.parseBoolean(values.getProperty("only_pinned", "false"));
        } catch (IOException failure) {
            // A read failure is logged and the focus is still returned with its path, so later
            // saves work.
            VillageQuest.LOGGER.warn("Could not read quest tracker focus", failure);
        }
        return focus;
    }

    /**
     * Writes all three keys each time, replacing the file. A write failure is logged and the
     * in-memory state is kept.
     */
    private void save() {
        if (path == null) return;
        Properties values = new Properties();
        values.setProperty("quest", quest);
        values.setProperty("title", title);
        values.setProperty("only_pinned", Boolean.toString(onlyPinned));
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                values.store(output, "Village Quest personal tracker focus");
            }
        } catch (IOException failure) {
            VillageQuest.LOGGER.warn("Could not save quest tracker focus", failure);
        }
    }
}
