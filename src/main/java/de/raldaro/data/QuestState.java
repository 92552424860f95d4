package de.raldaro.data;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;
import de.raldaro.quest.special.WeatherTonicState;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jspecify.annotations.Nullable;

/**
 * The saved quest state of a world: every player's data, the world quest settings, the quest
 * calendar, the weather tonic, the social tick, terrain marks and the two crash-safe journals
 * (personal reset and village intro delivery), each changed only by compare-and-swap.
 *
 * <p>Layout: {@code questManager} holds {@code players} (one entry per player),
 * {@code currencyBalance} (a list of {@code {id, v}}) and {@code tradeRouteStrings}; the market
 * journals sit in {@code marketTransfers}. The market and reset save checks read these keys.</p>
 */
public final class QuestState extends SavedData {
    private static final int SCHEMA = 1;

    /**
     * Saved in the overworld's data storage under this id, through a codec mapped onto fromNbt and
     * toNbt.
     */
    public static final SavedDataType<QuestState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest"),
            QuestState::new,
            CompoundTag.CODEC.xmap(QuestState::fromNbt, QuestState::toNbt),
            DataFixTypes.LEVEL);

    private final Map<UUID, PlayerQuestData> players = new HashMap<>();
    private WorldQuestSettings worldQuestSettings = WorldQuestSettings.recommended();
    // Settings written by an unknown version are kept as they are and cannot be edited.
    private @Nullable CompoundTag retainedWorldQuestSettings;
    private QuestCalendar questCalendar = new QuestCalendar();
    private WeatherTonicState weatherTonic = WeatherTonicState.fromNbt(null);
    private long socialServerTick;
    private final Map<String, Set<Long>> terrainMarks = new HashMap<>();
    private final Map<UUID, Tag> personalResetTransactions = new HashMap<>();
    private final Set<UUID> personalResetUnlocked = new HashSet<>();
    private final Map<UUID, Tag> villageIntroTransactions = new HashMap<>();

    /** One instance per server: the one cached by the overworld's data storage. */
    public static QuestState get(MinecraftServer server) {
        // Loads the saved state, or creates an empty one through the constructor when none exists.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's live data, created on first use. */
    public PlayerQuestData getPlayerData(UUID player) {
        // Rejects null before the lookup, so no entry is ever stored under a null key.
        Objects.requireNonNull(player);
        PlayerQuestData data = players.get(player);
        if (data == null) {
            data = new PlayerQuestData();
            players.put(player, data);
            // A new entry marks the state dirty, so the player's default data is saved even if it
            // never changes.
            setDirty();
        }
        return data;
    }

    /** Read-only live view; a player without data is absent. */
    public Map<UUID, PlayerQuestData> getPlayersView() {
        return Collections.unmodifiableMap(players);
    }

    /** An independent copy of the player's data, to be changed and then swapped in. */
    public PlayerQuestData copyPersonalProgress(UUID player) {
        // Creates the player's data first when absent, so the copy is never null.
        return getPlayerData(player).copy();
    }

    public void replacePersonalProgress(UUID player, PlayerQuestData data) {
        // Unlike the commit methods, this replaces without any compare.
        players.put(Objects.requireNonNull(player), Objects.requireNonNull(data));
        setDirty();
    }

    /** Binds the saved world settings to the server config once the world has loaded. */
    public void applyToRuntime() {
        VillageQuestServerConfig.bindWorld(worldQuestSettings());
    }

    /** The live parts are already held here; marking dirty makes the stop save write them. */
    public void updateFromRuntime() {
        setDirty();
    }

    /** Never null: unreadable stored settings leave the recommended ones in effect. */
    public WorldQuestSettings worldQuestSettings() {
        return worldQuestSettings;
    }

    public boolean unknownWorldQuestSettings() {
        return retainedWorldQuestSettings != null;
    }

    public void setWorldQuestSettings(WorldQuestSettings settings) {
        worldQuestSettings = Objects.requireNonNull(settings);
        // A known value replaces any retained unreadable settings, which are then no longer
        // written.
        retainedWorldQuestSettings = null;
        setDirty();
    }

    public QuestCalendar questCalendar() {
        return questCalendar;
    }

    public WeatherTonicState weatherTonic() {
        return weatherTonic;
    }

    public long socialServerTick() {
        return socialServerTick;
    }

    public void advanceSocialServerTick() {
        socialServerTick++;
        setDirty();
    }

    /** Remembers a block position in the level that a player changed. */
    public void markTerrainModified(ServerLevel level, BlockPos pos) {
        // Positions are grouped by the dimension id string; Set.add is false for a position
        // already marked, so repeats do not mark the state dirty.
        if (terrainMarks.computeIfAbsent(level.dimension().identifier().toString(), key -> new HashSet<>())
                .add(pos.asLong())) {
            setDirty();
        }
    }

    /** False while any player's story lanes were written by an unknown version. */
    public boolean storyLanesWritable() {
        // True when there are no players at all.
        return players.values().stream().allMatch(PlayerQuestData::storyLanesReadable);
    }

    public @Nullable Tag personalResetTransaction(UUID actor) {
        Tag raw = personalResetTransactions.get(actor);
        // A copy, so a caller cannot change the stored entry; tag equality compares contents, so
        // the copy still works as the expected value of a later compare.
        return raw == null ? null : raw.copy();
    }

    /** Writes next only when the stored entry equals expected (both may be absent as null). */
    public boolean comparePersonalResetTransaction(UUID actor, @Nullable Tag expected, CompoundTag next) {
        // A null expected matches only an absent entry; on a mismatch nothing changes.
        if (actor == null || next == null
                || !Objects.equals(personalResetTransactions.get(actor), expected)) return false;
        personalResetTransactions.put(actor, next.copy());
        // Any new journal entry withdraws the unlock, which belonged to the entry confirmed
        // earlier.
        personalResetUnlocked.remove(actor);
        setDirty();
        return true;
    }

    /**
     * In one step, only while the actor's image equals before and the journal equals
     * journalExpected: the actor's data is loaded from after and the journal becomes journalNext.
     */
    public boolean commitPersonalReset(UUID actor, CompoundTag before, CompoundTag after,
                                       CompoundTag journalExpected, CompoundTag journalNext) {
        // Every check runs before any write, so a refused commit leaves the state as it was. The
        // image call creates the actor's data when absent.
        if (actor == null || before == null || after == null || journalNext == null
                || !personalResetImage(actor).equals(before)
                || !Objects.equals(personalResetTransactions.get(actor), journalExpected)) return false;
        // after must decode to exactly one player, the actor; a tag holding another player or
        // several is refused.
        QuestState decoded = fromNbt(after);
        PlayerQuestData next = decoded.players.get(actor);
        if (next == null || decoded.players.size() != 1) return false;
        players.put(actor, next);
        personalResetTransactions.put(actor, journalNext.copy());
        personalResetUnlocked.remove(actor);
        setDirty();
        return true;
    }

    /** Unlocks the actor when the stored journal equals entry and is an acknowledged end. */
    public boolean confirmPersonalResetTerminal(UUID actor, CompoundTag entry) {
        if (actor == null || entry == null || !entry.equals(personalResetTransactions.get(actor))
                || !acknowledgedTerminal(entry)) return false;
        // A repeated confirm still returns true but does not mark the state dirty again.
        if (personalResetUnlocked.add(actor)) setDirty();
        return true;
    }

    public boolean personalResetUnlocked(UUID actor) {
        return personalResetUnlocked.contains(actor);
    }

    public @Nullable Tag introTransaction(UUID actor) {
        Tag raw = villageIntroTransactions.get(actor);
        return raw == null ? null : raw.copy();
    }

    public boolean compareIntroTransaction(UUID actor, @Nullable Tag expected, CompoundTag next) {
        if (actor == null || next == null
                || !Objects.equals(villageIntroTransactions.get(actor), expected)) return false;
        villageIntroTransactions.put(actor, next.copy());
        setDirty();
        return true;
    }

    /** True when the stored intro journal equals entry and is an acknowledged end. */
    public boolean confirmIntroTerminal(UUID actor, CompoundTag entry) {
        // Only a check; the intro journal has no unlock set.
        return actor != null && entry != null && entry.equals(villageIntroTransactions.get(actor))
                && acknowledgedTerminal(entry);
    }

    /**
     * In one step, only while original is still the actor's live data and the journal equals
     * journal: next becomes the actor's data and the journal becomes nextJournal.
     */
    public boolean commitIntroEffects(UUID actor, PlayerQuestData original, @Nullable Tag journal,
                                      PlayerQuestData next, CompoundTag nextJournal) {
        if (actor == null || original == null || next == null || nextJournal == null
                || players.get(actor) != original
                || !Objects.equals(villageIntroTransactions.get(actor), journal)) return false;
        players.put(actor, next);
        villageIntroTransactions.put(actor, nextJournal.copy());
        setDirty();
        return true;
    }

    /** Both journals mark their end the same way: stage COMMITTED or CANCELLED, acknowledged 1b. */
    private static boolean acknowledgedTerminal(CompoundTag entry) {
        String stage = entry.getStringOr("stage", "");
        // acknowledged must be a byte tag of 1, the form putBoolean(true) writes; an int tag 1
        // does not count.
        return entry.get("acknowledged") instanceof ByteTag ack && ack.byteValue() == 1
                && (stage.equals("COMMITTED") || stage.equals("CANCELLED"));
    }

    /** The saved form of a state holding only this actor's data. */
    public CompoundTag personalResetImage(UUID actor) {
        return personalResetImage(actor, getPlayerData(actor));
    }

    public static CompoundTag personalResetImage(UUID actor, PlayerQuestData data) {
        QuestState isolated = new QuestState();
        // Everything else in the isolated state keeps its defaults, so two images of equal player
        // data compare equal.
        isolated.players.put(Objects.requireNonNull(actor), data.copy());
        return toNbt(isolated);
    }

    public static CompoundTag toNbt(QuestState state) {
        // Sorted so the balance list has a fixed order; list tags compare by order, and the images
        // compared in commitPersonalReset must match for equal data.
        List<UUID> ids = new ArrayList<>(state.players.keySet());
        ids.sort((a, b) -> a.toString().compareTo(b.toString()));
        CompoundTag players = new CompoundTag();
        ListTag balances = new ListTag();
        CompoundTag strings = new CompoundTag();
        CompoundTag wallets = new CompoundTag();
        for (UUID id : ids) {
            PlayerQuestData data = state.players.get(id);
            players.put(id.toString(), data.toNbt());
            CompoundTag row = new CompoundTag();
            row.putString("id", id.toString());
            // Balances, strings and journals are saved beside the player entries, keyed by the
            // same id string.
            row.putLong("v", data.getCurrencyBalance());
            balances.add(row);
            strings.put(id.toString(), data.stringsToNbt());
            wallets.put(id.toString(), data.marketWallet().toNbt());
        }
        CompoundTag questManager = new CompoundTag();
        questManager.put("players", players);
        questManager.put("currencyBalance", balances);
        questManager.put("tradeRouteStrings", strings);

        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.put("questManager", questManager);
        root.put("marketTransfers", wallets);
        // Unreadable settings go back out exactly as read.
        root.put("worldQuestSettings", state.retainedWorldQuestSettings != null
                ? state.retainedWorldQuestSettings.copy() : state.worldQuestSettings.toNbt());
        root.put("questCalendar", state.questCalendar.toNbt());
        root.put("weatherTonic", state.weatherTonic.toNbt());
        root.putLong("socialServerTick", state.socialServerTick);
        CompoundTag marks = new CompoundTag();
        state.terrainMarks.forEach((dimension, positions) -> {
            // Sorted because HashSet order is not fixed and array tags compare by order.
            long[] sorted = positions.stream().mapToLong(Long::longValue).sorted().toArray();
            marks.put(dimension, new LongArrayTag(sorted));
        });
        root.put("terrainMarks", marks);
        root.put("personalResetTransactions", journal(state.personalResetTransactions));
        CompoundTag unlocked = new CompoundTag();
        // Only the keys matter; fromNbt ignores the values.
        state.personalResetUnlocked.forEach(id -> unlocked.put(id.toString(), ByteTag.ONE));
        root.put("personalResetUnlocked", unlocked);
        root.put("villageIntroTransactions", journal(state.villageIntroTransactions));
        return root;
    }

    /** Reads what toNbt wrote; toNbt of the result gives the same tag back. */
    public static QuestState fromNbt(CompoundTag root) {
        QuestState state = new QuestState();
        CompoundTag questManager = root.getCompoundOrEmpty("questManager");
        Map<UUID, Long> balances = new HashMap<>();
        for (Tag item : questManager.getListOrEmpty("currencyBalance")) {
            // A row without a long v or with an unreadable id is skipped; that player's balance
            // then loads as 0.
            if (item instanceof CompoundTag row && row.get("v") instanceof LongTag amount) {
                UUID id = uuid(row.getStringOr("id", ""));
                if (id != null) balances.put(id, amount.longValue());
            }
        }
        CompoundTag players = questManager.getCompoundOrEmpty("players");
        CompoundTag strings = questManager.getCompoundOrEmpty("tradeRouteStrings");
        CompoundTag wallets = root.getCompoundOrEmpty("marketTransfers");
        for (String key : players.keySet()) {
            UUID id = uuid(key);
            // Entries whose key is not a canonical UUID are dropped.
            if (id == null) continue;
            state.players.put(id, PlayerQuestData.fromNbt(players.getCompoundOrEmpty(key),
                    balances.getOrDefault(id, 0L), strings.getCompoundOrEmpty(key), wallets.get(key)));
        }
        // Absent or non-compound settings leave the recommended ones; settings fromNbt cannot read
        // are retained while the recommended ones stay in effect.
        if (root.get("worldQuestSettings") instanceof CompoundTag settings) {
            WorldQuestSettings.fromNbt(settings).ifPresentOrElse(
                    known -> state.worldQuestSettings = known,
                    () -> state.retainedWorldQuestSettings = settings.copy());
        }
        state.questCalendar = QuestCalendar.fromNbt(root.getCompoundOrEmpty("questCalendar"));
        state.weatherTonic = WeatherTonicState.fromNbt(root.get("weatherTonic"));
        state.socialServerTick = root.getLongOr("socialServerTick", 0L);
        CompoundTag marks = root.getCompoundOrEmpty("terrainMarks");
        for (String dimension : marks.keySet()) {
            if (marks.get(dimension) instanceof LongArrayTag positions) {
                Set<Long> set = new HashSet<>();
                // Duplicate positions collapse into one.
                Arrays.stream(positions.getAsArray()).forEach(set::add);
                state.terrainMarks.put(dimension, set);
            }
        }
        readJournal(root.getCompoundOrEmpty("personalResetTransactions"), state.personalResetTransactions);
        for (String key : root.getCompoundOrEmpty("personalResetUnlocked").keySet()) {
            UUID id = uuid(key);
            if (id != null) state.personalResetUnlocked.add(id);
        }
        readJournal(root.getCompoundOrEmpty("villageIntroTransactions"), state.villageIntroTransactions);
        return state;
    }

    private static CompoundTag journal(Map<UUID, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((id, entry) -> tag.put(id.toString(), entry.copy()));
        return tag;
    }

    private static void readJournal(CompoundTag tag, Map<UUID, Tag> into) {
        for (String key : tag.keySet()) {
            UUID id = uuid(key);
            // Entries are copied, so the state never shares tags with the loaded root.
            if (id != null) into.put(id, tag.get(key).copy());
        }
    }

    /**
     * Null for a malformed or non-canonical id; every caller skips such keys.
     */
    private static @Nullable UUID uuid(String raw) {
        try {
            UUID id = UUID.fromString(raw);
            // Only the canonical spelling is accepted, so every id writes back as it was read.
            return id.toString().equals(raw) ? id : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
