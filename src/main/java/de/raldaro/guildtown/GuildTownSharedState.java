/*
 * Keeps one CompoundTag of project data per guild UUID in the overworld's saved data and converts
 * it to and from a versioned NBT document. fromNbt keeps a copy of the whole loaded root, so
 * top-level keys this class does not know survive a save. toNbt writes that root back unchanged
 * when the load left the state read-only, and otherwise replaces only schemaVersion and a sorted
 * projects list. Callers read projects only as copies through project.
 */
package de.raldaro.guildtown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The guild town projects, at most one per guild, shared by all of the guild's members. */
public final class GuildTownSharedState extends SavedData {
    private static final int SCHEMA = 1;
    private static final int MAX_PROJECTS = 4096;

    /**
     * The constructor reference builds the empty state for a world without a saved file; the codec
     * passes the stored compound through fromNbt on load and toNbt on save.
     */
    public static final SavedDataType<GuildTownSharedState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_guild_town"),
            GuildTownSharedState::new,
            CompoundTag.CODEC.xmap(GuildTownSharedState::fromNbt, GuildTownSharedState::toNbt),
            DataFixTypes.LEVEL);

    /** A guild's project as read now; the data tag is a copy. */
    public record Project(UUID guild, CompoundTag data) {}

    /**
     * Holds one tag per guild; fromNbt rejects a second row for the same guild.
     */
    private final Map<UUID, CompoundTag> projects = new HashMap<>();
    /**
     * Empty for a fresh state, so its first save holds only schemaVersion and projects.
     */
    private CompoundTag retainedRoot = new CompoundTag();
    private boolean readOnly;

    public static GuildTownSharedState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean readOnly() {
        return readOnly;
    }

    public Optional<Project> project(UUID guild) {
        CompoundTag data = guild == null ? null : projects.get(guild);
        return data == null ? Optional.empty() : Optional.of(new Project(guild, data.copy()));
    }

    static GuildTownSharedState fromNbt(CompoundTag root) {
        GuildTownSharedState state = new GuildTownSharedState();
        // A null or empty root, as in a new world, gives a writable, empty state.
        if (root == null || root.isEmpty()) return state;
        state.retainedRoot = root.copy();
        // A missing or wrongly typed key gives an empty list, so a schema-1 root without projects
        // loads as writable and empty.
        ListTag projects = root.getListOrEmpty("projects");
        // Another schema or any unreadable row keeps the whole document read-only; toNbt then
        // writes back exactly what was loaded.
        if (root.getIntOr("schemaVersion", -1) != SCHEMA || projects.size() > MAX_PROJECTS) {
            state.readOnly = true;
            return state;
        }
        try {
            for (Tag element : projects) {
                // A missing guild string or data compound throws from orElseThrow, and a malformed
                // UUID throws from fromString; both reach the catch below.
                if (!(element instanceof CompoundTag entry)) throw new IllegalArgumentException();
                UUID guild = UUID.fromString(entry.getString("guild").orElseThrow());
                if (state.projects.putIfAbsent(guild, entry.getCompound("data").orElseThrow().copy()) != null)
                    throw new IllegalArgumentException();
            }
        } catch (RuntimeException unreadable) {
            // Drops rows read before the failing one, so the state never holds half a document.
            state.projects.clear();
            state.readOnly = true;
        }
        return state;
    }

    static CompoundTag toNbt(GuildTownSharedState state) {
        if (state.readOnly) return state.retainedRoot.copy();
        // Starts from the loaded root so that unknown keys are written again.
        CompoundTag root = state.retainedRoot.copy();
        root.putInt("schemaVersion", SCHEMA);
        List<UUID> guilds = new ArrayList<>(state.projects.keySet());
        // Sorted so that the same state always writes the same document.
        guilds.sort(null);
        ListTag projects = new ListTag();
        for (UUID guild : guilds) {
            CompoundTag entry = new CompoundTag();
            entry.putString("guild", guild.toString());
            entry.put("data", state.projects.get(guild).copy());
            projects.add(entry);
        }
        root.put("projects", projects);
        return root;
    }
}
