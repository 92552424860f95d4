/*
 * Holds one player's quest progress in keyed maps and sets, enum stages and a few scalars, and
 * turns it to and from NBT. toNbt writes most fields into one compound. The currency balance, the
 * trade route strings and the market journal leave through getCurrencyBalance, stringsToNbt and
 * marketWallet().toNbt, and fromNbt takes them back as separate arguments; copy round-trips
 * through all four. Story lanes in an unrecognised layout are kept as a raw tag that toNbt writes
 * back unchanged, and that tag blocks setStoryLane and personalRestart. personalRestart builds a
 * new object that keeps the paid receipts, settings flags, tracker switch and rebuilt reward,
 * market and reputation state.
 */
package de.raldaro.data;

import de.raldaro.kingdom.MarketWalletJournal;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.quest.special.RelicQuestStage;
import de.raldaro.quest.special.ShardRelicQuestStage;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryLane;
import de.raldaro.reputation.SocialReputationData;
import de.raldaro.reward.PlayerRewardState;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

/**
 * One player's quest progress. Unset trade route, pilgrim and story values read as 0, "" or
 * false; writing such a default removes the key, so the whole-map views only list set keys.
 */
public final class PlayerQuestData {
    /** Same prefix as PersonalResetReceipts.PREFIX: receipts of rewards already paid. */
    private static final String PAID = "personal_reset.paid.";
    /** Milestones under this prefix are settings (the setup screen), not progress. */
    private static final String SETTINGS = "config.";

    /**
     * Starts at 1 and rises by one with each personalRestart; fromNbt reads 1 when the key is
     * missing.
     */
    private int progressGeneration = 1;
    /**
     * Zero values are never stored: put removes the key, and readInts skips zero entries, so a
     * missing key and 0 mean the same.
     */
    private final Map<String, Integer> tradeRouteInts = new HashMap<>();
    private final Map<String, String> tradeRouteStrings = new HashMap<>();
    /**
     * Membership is the flag itself; writing false removes the key, and flagsToNbt stores each
     * member as byte 1.
     */
    private final Set<String> tradeRouteFlags = new HashSet<>();
    private final Set<String> milestoneFlags = new HashSet<>();
    private final Map<String, Integer> storyChapterProgress = new HashMap<>();
    private final Set<String> storyCompleted = new HashSet<>();
    private final Set<String> storyFlags = new HashSet<>();
    /**
     * EnumMap iterates in StoryLane declaration order, which is the order lanesToNbt writes the
     * lanes.
     */
    private final Map<StoryLane, StoryArcType> storyLanes = new EnumMap<>(StoryLane.class);
    // Story lanes written by an unknown version are kept verbatim and block every change.
    private CompoundTag retainedStoryLanes;
    private ShardRelicQuestStage shardRelicQuestStage = ShardRelicQuestStage.NONE;
    private RelicQuestStage merchantSealQuestStage = RelicQuestStage.NONE;
    private RelicQuestStage shepherdFluteQuestStage = RelicQuestStage.NONE;
    private RelicQuestStage apiaristSmokerQuestStage = RelicQuestStage.NONE;
    private RelicQuestStage surveyorCompassQuestStage = RelicQuestStage.NONE;
    private String activeDailySlot = "";
    private long lastRewardDay = -1L;
    private RepeatableTargetProfile dailyTargetProfile = RepeatableTargetProfile.NORMAL;
    private long currencyBalance;
    private final Map<String, Integer> pilgrimInts = new HashMap<>();
    private boolean questTrackerEnabled = true;
    private MarketWalletJournal marketWallet = new MarketWalletJournal();
    private PlayerRewardState vanillaRewards = new PlayerRewardState();
    private SocialReputationData socialReputation = new SocialReputationData();

    /**
     * Package-private, so only classes in de.raldaro.data can create one directly; elsewhere
     * instances come from methods such as personalRestart.
     */
    PlayerQuestData() {
    }

    public int progressGeneration() {
        return progressGeneration;
    }

    /** Every stored generation starts at 1; anything lower comes from damaged data. */
    public boolean validProgressGeneration() {
        return progressGeneration >= 1;
    }

    public int getTradeRouteInt(String key) {
        return tradeRouteInts.getOrDefault(key, 0);
    }

    public void setTradeRouteInt(String key, int value) {
        put(tradeRouteInts, key, value);
    }

    /** Never null: an unset key reads as "". */
    public String getTradeRouteString(String key) {
        return tradeRouteStrings.getOrDefault(key, "");
    }

    public void setTradeRouteString(String key, String value) {
        // Null and empty both delete the key, so they read back exactly like an unset key, and
        // stringsToNbt never writes an empty string.
        if (value == null || value.isEmpty()) {
            tradeRouteStrings.remove(key);
        } else {
            tradeRouteStrings.put(key, value);
        }
    }

    public boolean hasTradeRouteFlag(String key) {
        return tradeRouteFlags.contains(key);
    }

    public void setTradeRouteFlag(String key, boolean value) {
        put(tradeRouteFlags, key, value);
    }

    /** Read-only live views of every set key, for prefix scans. */
    public Map<String, Integer> getTradeRouteIntState() {
        return Collections.unmodifiableMap(tradeRouteInts);
    }

    public Map<String, String> getTradeRouteStringState() {
        return Collections.unmodifiableMap(tradeRouteStrings);
    }

    public Set<String> getTradeRouteFlags() {
        return Collections.unmodifiableSet(tradeRouteFlags);
    }

    public boolean hasMilestoneFlag(String key) {
        return milestoneFlags.contains(key);
    }

    public void setMilestoneFlag(String key, boolean value) {
        put(milestoneFlags, key, value);
    }

    public Set<String> getMilestoneFlags() {
        return Collections.unmodifiableSet(milestoneFlags);
    }

    public int getStoryChapterProgress(String arc) {
        return storyChapterProgress.getOrDefault(arc, 0);
    }

    public boolean hasStoryCompleted(String arc) {
        return storyCompleted.contains(arc);
    }

    public Set<String> getStoryCompleted() {
        return Collections.unmodifiableSet(storyCompleted);
    }

    public boolean hasStoryFlag(String key) {
        return storyFlags.contains(key);
    }

    public void setStoryChapterProgress(String arc, int chapter) {
        put(storyChapterProgress, arc, chapter);
    }

    public void setStoryCompleted(String arc, boolean completed) {
        put(storyCompleted, arc, completed);
    }

    /** The arc running in the core lane, or null; the kingdom lane runs beside it. */
    public StoryArcType getActiveStoryArc() {
        return storyLanes.get(StoryLane.CORE);
    }

    public boolean isKingdomStoryActive() {
        // Only LIVING_KINGDOMS counts; any other arc in the kingdom lane reads as inactive.
        return storyLanes.get(StoryLane.KINGDOM) == StoryArcType.LIVING_KINGDOMS;
    }

    /** The arc running in a lane, or null. */
    public StoryArcType getStoryLane(StoryLane lane) {
        return storyLanes.get(lane);
    }

    /** Sets (or with null clears) a lane; refused while the lanes hold unknown data. */
    public boolean setStoryLane(StoryLane lane, StoryArcType arc) {
        // Checked first because lanesToNbt writes the retained tag in place of storyLanes, so any
        // change made now would be lost on the next save.
        if (!storyLanesReadable()) return false;
        if (arc == null) storyLanes.remove(lane);
        else storyLanes.put(lane, arc);
        return true;
    }

    boolean storyLanesReadable() {
        return retainedStoryLanes == null;
    }

    public ShardRelicQuestStage getShardRelicQuestStage() {
        return shardRelicQuestStage;
    }

    public RelicQuestStage getMerchantSealQuestStage() {
        return merchantSealQuestStage;
    }

    public RelicQuestStage getShepherdFluteQuestStage() {
        return shepherdFluteQuestStage;
    }

    public RelicQuestStage getApiaristSmokerQuestStage() {
        return apiaristSmokerQuestStage;
    }

    public RelicQuestStage getSurveyorCompassQuestStage() {
        return surveyorCompassQuestStage;
    }

    public boolean hasActiveDailySlot() {
        return !activeDailySlot.isEmpty();
    }

    /** The running daily quest as the daily service wrote it; "" when none. */
    public String getActiveDailySlot() {
        return activeDailySlot;
    }

    public void setActiveDailySlot(String slot) {
        // Null becomes "", so the field is never null and toNbt can always putString it.
        activeDailySlot = slot == null ? "" : slot;
    }

    public void setLastRewardDay(long day) {
        lastRewardDay = day;
    }

    public void setDailyTargetProfile(RepeatableTargetProfile profile) {
        // Null falls back to NORMAL, the same default fromNbt uses when the key is missing.
        dailyTargetProfile = profile == null ? RepeatableTargetProfile.NORMAL : profile;
    }

    /** The quest day of the last daily reward; -1 means never. */
    public long getLastRewardDay() {
        return lastRewardDay;
    }

    public RepeatableTargetProfile getDailyTargetProfile() {
        return dailyTargetProfile;
    }

    public long getCurrencyBalance() {
        return currencyBalance;
    }

    /** A balance never goes below zero. */
    public void setCurrencyBalance(long value) {
        // For example, setCurrencyBalance(-5) stores 0; fromNbt also loads the saved balance
        // through here, so a negative stored balance loads as 0.
        currencyBalance = Math.max(0L, value);
    }

    public int getPilgrimInt(String key) {
        return pilgrimInts.getOrDefault(key, 0);
    }

    public void setPilgrimInt(String key, int value) {
        put(pilgrimInts, key, value);
    }

    public boolean isQuestTrackerEnabled() {
        return questTrackerEnabled;
    }

    public void setQuestTrackerEnabled(boolean enabled) {
        questTrackerEnabled = enabled;
    }

    /** The same journal on every call; it is saved with the quest state. */
    public MarketWalletJournal marketWallet() {
        return marketWallet;
    }

    public PlayerRewardState vanillaRewards() {
        return vanillaRewards;
    }

    public SocialReputationData socialReputation() {
        return socialReputation;
    }

    /**
     * The data a personal reset leaves: the next progress generation, the paid-reward receipts,
     * the settings, the reward state's own restart, and the market journal and social reputation
     * unchanged. It reads nothing but this object, so the same data always gives the same result.
     * Throws when this data cannot be restarted safely.
     */
    public PlayerQuestData personalRestart() {
        // MAX_VALUE is refused because adding one would overflow to Integer.MIN_VALUE, which
        // validProgressGeneration would then reject.
        if (!validProgressGeneration() || progressGeneration == Integer.MAX_VALUE) {
            throw new IllegalStateException("Invalid progress generation");
        }
        // Refused rather than dropped, since the fresh object starts with empty, writable lanes
        // and the retained tag would be lost.
        if (!storyLanesReadable()) {
            throw new IllegalStateException("Unknown story data cannot be reset");
        }
        PlayerQuestData fresh = new PlayerQuestData();
        fresh.progressGeneration = progressGeneration + 1;
        // Only keys starting with PAID survive in the three trade route collections; every other
        // trade route, story, relic, daily and pilgrim value takes its default. For example, a key
        // personal_reset.paid.x with value 3 is copied, while other.x is dropped.
        tradeRouteInts.forEach((key, value) -> {
            if (key.startsWith(PAID)) fresh.tradeRouteInts.put(key, value);
        });
        tradeRouteStrings.forEach((key, value) -> {
            if (key.startsWith(PAID)) fresh.tradeRouteStrings.put(key, value);
        });
        for (String key : tradeRouteFlags) {
            if (key.startsWith(PAID)) fresh.tradeRouteFlags.add(key);
        }
        // Only settings milestones carry over; progress milestones are cleared.
        for (String key : milestoneFlags) {
            if (key.startsWith(SETTINGS)) fresh.milestoneFlags.add(key);
        }
        fresh.questTrackerEnabled = questTrackerEnabled;
        // The reward state decides its own reset through its personalRestart, and the result is
        // read back with fromNbt.
        fresh.vanillaRewards = PlayerRewardState.fromNbt(vanillaRewards.personalRestart());
        // The market journal and reputation are rebuilt from their saved form rather than assigned
        // the same reference.
        fresh.marketWallet = MarketWalletJournal.fromNbt(marketWallet.toNbt());
        fresh.socialReputation = SocialReputationData.fromNbt(socialReputation.toNbt());
        return fresh;
    }

    /** An independent copy, equal in every saved value. */
    PlayerQuestData copy() {
        // The balance goes in directly and the rest round-trips through the same pieces QuestState
        // saves, so any field toNbt and fromNbt do not handle would not survive a copy.
        return fromNbt(toNbt(), currencyBalance, stringsToNbt(), marketWallet.toNbt());
    }

    /**
     * Everything but the balance, the trade route strings and the market journal, which the quest
     * state saves in their own lists.
     */
    CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // These key names must match the ones fromNbt reads; renaming only one side loses that
        // value on the next load.
        tag.putInt("generation", progressGeneration);
        tag.put("tradeRouteInts", intsToNbt(tradeRouteInts));
        tag.put("tradeRouteFlags", flagsToNbt(tradeRouteFlags));
        tag.put("milestoneFlags", flagsToNbt(milestoneFlags));
        tag.put("storyProgress", intsToNbt(storyChapterProgress));
        tag.put("storyCompleted", flagsToNbt(storyCompleted));
        tag.put("storyFlags", flagsToNbt(storyFlags));
        tag.put("storyLanes", lanesToNbt());
        // Stages are saved by enum name; fromNbt maps unknown or missing names back to NONE
        // through enumOr.
        tag.putString("shardRelic", shardRelicQuestStage.name());
        tag.putString("merchantSeal", merchantSealQuestStage.name());
        tag.putString("shepherdFlute", shepherdFluteQuestStage.name());
        tag.putString("apiaristSmoker", apiaristSmokerQuestStage.name());
        tag.putString("surveyorCompass", surveyorCompassQuestStage.name());
        tag.putString("dailySlot", activeDailySlot);
        tag.putLong("lastRewardDay", lastRewardDay);
        // The profile is saved by its numeric id and restored with byId.
        tag.putInt("dailyTargetProfile", dailyTargetProfile.id());
        tag.put("pilgrimInts", intsToNbt(pilgrimInts));
        tag.putBoolean("questTracker", questTrackerEnabled);
        tag.put("vanillaRewards", vanillaRewards.toNbt());
        tag.put("socialReputation", socialReputation.toNbt());
        return tag;
    }

    CompoundTag stringsToNbt() {
        CompoundTag tag = new CompoundTag();
        // Each entry becomes a string tag under its own key; fromNbt feeds them back through
        // setTradeRouteString.
        tradeRouteStrings.forEach(tag::putString);
        return tag;
    }

    static PlayerQuestData fromNbt(CompoundTag tag, long balance, CompoundTag strings, Tag wallet) {
        PlayerQuestData data = new PlayerQuestData();
        // A generation below 1 is loaded as it is and left for validProgressGeneration and
        // personalRestart to reject.
        data.progressGeneration = tag.getIntOr("generation", 1);
        readInts(tag.getCompoundOrEmpty("tradeRouteInts"), data.tradeRouteInts);
        readFlags(tag.getCompoundOrEmpty("tradeRouteFlags"), data.tradeRouteFlags);
        readFlags(tag.getCompoundOrEmpty("milestoneFlags"), data.milestoneFlags);
        readInts(tag.getCompoundOrEmpty("storyProgress"), data.storyChapterProgress);
        readFlags(tag.getCompoundOrEmpty("storyCompleted"), data.storyCompleted);
        readFlags(tag.getCompoundOrEmpty("storyFlags"), data.storyFlags);
        // An instance call, because readLanes may set retainedStoryLanes on this new object
        // instead of filling storyLanes.
        data.readLanes(tag.getCompoundOrEmpty("storyLanes"));
        // The shard relic has its own stage enum, so it calls enumOr directly; an empty or unknown
        // name gives NONE, because Enum.valueOf throws IllegalArgumentException for it.
        data.shardRelicQuestStage = enumOr(ShardRelicQuestStage.class, tag.getStringOr("shardRelic", ""),
                ShardRelicQuestStage.NONE);
        data.merchantSealQuestStage = relic(tag.getStringOr("merchantSeal", ""));
        data.shepherdFluteQuestStage = relic(tag.getStringOr("shepherdFlute", ""));
        data.apiaristSmokerQuestStage = relic(tag.getStringOr("apiaristSmoker", ""));
        data.surveyorCompassQuestStage = relic(tag.getStringOr("surveyorCompass", ""));
        data.activeDailySlot = tag.getStringOr("dailySlot", "");
        data.lastRewardDay = tag.getLongOr("lastRewardDay", -1L);
        // A missing key uses NORMAL's id as the default.
        data.dailyTargetProfile = RepeatableTargetProfile.byId(
                tag.getIntOr("dailyTargetProfile", RepeatableTargetProfile.NORMAL.id()));
        readInts(tag.getCompoundOrEmpty("pilgrimInts"), data.pilgrimInts);
        data.questTrackerEnabled = tag.getBooleanOr("questTracker", true);
        data.vanillaRewards = PlayerRewardState.fromNbt(tag.getCompoundOrEmpty("vanillaRewards"));
        data.socialReputation = SocialReputationData.fromNbt(tag.get("socialReputation"));
        data.setCurrencyBalance(balance);
        // Going through the setter drops empty values, and getStringOr returns "" for a non-string
        // tag, so such entries are dropped too.
        for (String key : strings.keySet()) {
            data.setTradeRouteString(key, strings.getStringOr(key, ""));
        }
        data.marketWallet = MarketWalletJournal.fromNbt(wallet);
        return data;
    }

    private CompoundTag lanesToNbt() {
        // Returns a copy so the caller cannot change the retained tag through the written one.
        if (retainedStoryLanes != null) return retainedStoryLanes.copy();
        CompoundTag tag = new CompoundTag();
        // The schema marker is what readLanes requires before it will read any lane.
        tag.putInt("schema", 1);
        storyLanes.forEach((lane, arc) -> tag.putString(lane.name(), arc.id()));
        return tag;
    }

    /** Schema 1 with known lanes and arcs is read; anything else is retained as it is. */
    private void readLanes(CompoundTag tag) {
        // An empty tag sets nothing and is not retained, so data without lanes stays writable.
        if (tag.isEmpty()) return;
        Map<StoryLane, StoryArcType> read = new EnumMap<>(StoryLane.class);
        // Schema must be an IntTag equal to 1; if it is missing, of another type or another value,
        // known is false, the loop skips every key and the whole tag is retained.
        boolean known = tag.get("schema") instanceof IntTag && tag.getIntOr("schema", 0) == 1;
        for (String key : tag.keySet()) {
            if (!known || key.equals("schema")) continue;
            StoryLane lane = enumOr(StoryLane.class, key, null);
            StoryArcType arc = null;
            // Arcs are matched by id(), not by enum name; a string that matches no id leaves arc
            // null.
            for (StoryArcType candidate : StoryArcType.values()) {
                if (candidate.id().equals(tag.getStringOr(key, ""))) arc = candidate;
            }
            // One bad entry rejects the whole tag: with schema 1, one known lane and one unknown
            // lane key, the tag is retained whole and even the known lane is not loaded.
            if (lane == null || arc == null) known = false;
            else read.put(lane, arc);
        }
        // All or nothing: either every read lane is applied or none is.
        if (known) storyLanes.putAll(read);
        else retainedStoryLanes = tag.copy();
    }

    private static RelicQuestStage relic(String name) {
        return enumOr(RelicQuestStage.class, name, RelicQuestStage.NONE);
    }

    /**
     * Used for stored names, so an unknown or empty name yields the fallback instead of failing
     * the load.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /**
     * Example: put(map, "x", 0) removes "x" instead of storing 0, which keeps the no-zero rule
     * that getOrDefault relies on.
     */
    private static void put(Map<String, Integer> map, String key, int value) {
        if (value == 0) map.remove(key);
        else map.put(key, value);
    }

    private static void put(Set<String> set, String key, boolean value) {
        if (value) set.add(key);
        else set.remove(key);
    }

    private static CompoundTag intsToNbt(Map<String, Integer> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::putInt);
        return tag;
    }

    private static CompoundTag flagsToNbt(Set<String> set) {
        CompoundTag tag = new CompoundTag();
        // Any set member is written as byte 1; false flags are never stored.
        for (String key : set) tag.put(key, ByteTag.ONE);
        return tag;
    }

    private static void readInts(CompoundTag tag, Map<String, Integer> into) {
        for (String key : tag.keySet()) {
            // Only IntTag values are read; a key holding another numeric type, or 0, is skipped.
            if (tag.get(key) instanceof IntTag value && value.value() != 0) into.put(key, value.value());
        }
    }

    private static void readFlags(CompoundTag tag, Set<String> into) {
        for (String key : tag.keySet()) {
            // Keys that getBooleanOr reads as false are skipped, so a stored 0b flag loads as
            // unset.
            if (tag.getBooleanOr(key, false)) into.add(key);
        }
    }
}
