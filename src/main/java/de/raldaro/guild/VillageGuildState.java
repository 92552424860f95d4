/*
 * Keeps the guilds, each player's guild and the pending invitations as saved data on the
 * overworld, read through fromNbt and written through toNbt by the codec in TYPE. Three maps share
 * the state: guilds by id, memberships from player to guild id, and invitations by invited player.
 * A loaded document puts a player in one guild at most and points every invitation at a loaded
 * guild. A schema mismatch or an unreadable row makes the state read-only, so the tick and detach
 * paths change nothing and a save writes back the loaded tag.
 */
package de.raldaro.guild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The players' guilds and the open invitations to join one. A player belongs to one guild at most. */
public final class VillageGuildState extends SavedData {
    private static final int SCHEMA = 1;
    /**
     * Cap on the stored guild list; a longer list is not parsed and leaves the state read-only.
     */
    private static final int MAX_GUILDS = 4096;

    /**
     * The codec only converts the compound tag; all validation happens in fromNbt. The factory
     * gives an empty, writable state when nothing is stored yet.
     */
    public static final SavedDataType<VillageGuildState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_guilds"),
            VillageGuildState::new,
            CompoundTag.CODEC.xmap(VillageGuildState::fromNbt, VillageGuildState::toNbt),
            DataFixTypes.LEVEL);

    /** A guild as read now; the member set is a copy. */
    public record Guild(UUID id, Set<UUID> members) {}

    /** An invitation of one player into a guild, open until the given game time. */
    public record Invitation(UUID guild, long expiresAt) {}

    /**
     * The retained tag holds the guild's compound as loaded, so keys this class does not know
     * about are written back. The TreeSet saves members in UUID order.
     */
    private static final class MutableGuild {
        final UUID id;
        final Set<UUID> members = new TreeSet<>();
        CompoundTag retained = new CompoundTag();

        MutableGuild(UUID id) {
            this.id = id;
        }
    }

    private final Map<UUID, MutableGuild> guilds = new LinkedHashMap<>();
    /**
     * Reverse index of the member sets. fromNbt and detachForPersonalRestart keep it in step with
     * them.
     */
    private final Map<UUID, UUID> memberships = new HashMap<>();
    private final Map<UUID, Invitation> invitations = new HashMap<>();
    /**
     * The root tag as loaded; toNbt builds on a copy, so unknown top-level keys survive a save.
     */
    private CompoundTag retainedRoot = new CompoundTag();
    /**
     * Only fromNbt sets this. Once it is true, onServerTick and detachForPersonalRestart return
     * early.
     */
    private boolean readOnly;

    public static VillageGuildState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Drops invitations whose time has run out. */
    public static void onServerTick(MinecraftServer server) {
        VillageGuildState state = get(server);
        // An invitation expires once game time reaches expiresAt. With expiresAt 100, it is
        // dropped at tick 100.
        if (state.readOnly || state.invitations.isEmpty()) return;
        long now = server.overworld().getGameTime();
        if (state.invitations.values().removeIf(invitation -> invitation.expiresAt() <= now)) state.setDirty();
    }

    public boolean readOnly() {
        return readOnly;
    }

    public Optional<Guild> guildFor(UUID player) {
        // For a player without a guild, memberships gives null and guilds.get(null) also gives
        // null, so the result is empty. The copied set keeps callers from changing the members.
        MutableGuild guild = player == null ? null : guilds.get(memberships.get(player));
        return guild == null ? Optional.empty() : Optional.of(new Guild(guild.id, Set.copyOf(guild.members)));
    }

    public Optional<Invitation> invitationFor(UUID player) {
        return player == null ? Optional.empty() : Optional.ofNullable(invitations.get(player));
    }

    /**
     * Takes the player out of their guild and drops their invitation. A guild left without members
     * is dissolved together with the invitations into it.
     */
    public void detachForPersonalRestart(UUID player) {
        if (readOnly || player == null) return;
        // Removing an invitation and leaving a guild each count as a change, so the data is marked
        // dirty only when one of them happened.
        boolean changed = invitations.remove(player) != null;
        UUID id = memberships.remove(player);
        if (id != null) {
            MutableGuild guild = guilds.get(id);
            // This relies on memberships naming only stored guilds, which loading and this method
            // maintain.
            guild.members.remove(player);
            if (guild.members.isEmpty()) {
                guilds.remove(id);
                // An invitation into the dissolved guild would name an id that fromNbt rejects,
                // which would make the next load read-only.
                invitations.values().removeIf(invitation -> invitation.guild().equals(id));
            }
            changed = true;
        }
        if (changed) setDirty();
    }

    static VillageGuildState fromNbt(CompoundTag root) {
        VillageGuildState state = new VillageGuildState();
        if (root == null || root.isEmpty()) return state;
        // Copied before any check, so a read-only state can save back exactly what it read.
        state.retainedRoot = root.copy();
        ListTag guilds = root.getListOrEmpty("guilds");
        // Another schema or any unreadable row keeps the whole document read-only; toNbt then
        // writes back exactly what was loaded.
        if (root.getIntOr("schemaVersion", -1) != SCHEMA || guilds.size() > MAX_GUILDS) {
            state.readOnly = true;
            return state;
        }
        try {
            for (Tag element : guilds) {
                if (!(element instanceof CompoundTag entry)) throw new IllegalArgumentException();
                // A missing id, a malformed UUID or a wrong tag type throws here; the catch below
                // then makes the whole state read-only.
                MutableGuild guild = new MutableGuild(UUID.fromString(entry.getString("id").orElseThrow()));
                for (Tag member : entry.getListOrEmpty("members")) {
                    if (!(member instanceof StringTag text)) throw new IllegalArgumentException();
                    UUID player = UUID.fromString(text.value());
                    // A player in two guilds, or a guild twice, makes the document unreadable.
                    if (state.memberships.putIfAbsent(player, guild.id) != null) throw new IllegalArgumentException();
                    guild.members.add(player);
                }
                // A guild with no members, or a guild id that appears twice, is rejected too.
                if (guild.members.isEmpty() || state.guilds.putIfAbsent(guild.id, guild) != null)
                    throw new IllegalArgumentException();
                guild.retained = entry.copy();
            }
            for (Tag element : root.getListOrEmpty("invitations")) {
                if (!(element instanceof CompoundTag entry)) throw new IllegalArgumentException();
                UUID player = UUID.fromString(entry.getString("player").orElseThrow());
                Invitation invitation = new Invitation(UUID.fromString(entry.getString("guild").orElseThrow()),
                        entry.getLong("expiresAt").orElseThrow());
                // Each invitation must name a guild read above, and a player may hold only one.
                // This is why guilds are read first.
                if (!state.guilds.containsKey(invitation.guild())
                        || state.invitations.putIfAbsent(player, invitation) != null)
                    throw new IllegalArgumentException();
            }
        } catch (RuntimeException unreadable) {
            // Rows already added are cleared, so a read-only state holds nothing and guildFor is
            // empty for every player.
            state.guilds.clear();
            state.memberships.clear();
            state.invitations.clear();
            state.readOnly = true;
        }
        return state;
    }

    static CompoundTag toNbt(VillageGuildState state) {
        if (state.readOnly) return state.retainedRoot.copy();
        CompoundTag root = state.retainedRoot.copy();
        // Also stamps a new state's empty root, so its first save is written as schema 1.
        root.putInt("schemaVersion", SCHEMA);
        List<MutableGuild> sorted = new ArrayList<>(state.guilds.values());
        // Sorted so that the same state always writes the same document.
        sorted.sort((a, b) -> a.id.compareTo(b.id));
        ListTag guilds = new ListTag();
        for (MutableGuild guild : sorted) {
            // Unknown keys of a loaded guild survive the save.
            CompoundTag entry = guild.retained.copy();
            entry.putString("id", guild.id.toString());
            ListTag members = new ListTag();
            guild.members.forEach(member -> members.add(StringTag.valueOf(member.toString())));
            entry.put("members", members);
            guilds.add(entry);
        }
        root.put("guilds", guilds);
        ListTag invitations = new ListTag();
        // Sorted by player UUID, like the guilds, so the same state gives the same document.
        state.invitations.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(invitation -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("player", invitation.getKey().toString());
            entry.putString("guild", invitation.getValue().guild().toString());
            entry.putLong("expiresAt", invitation.getValue().expiresAt());
            invitations.add(entry);
        });
        root.put("invitations", invitations);
        return root;
    }
}
