/*
 * Keeps receipts of one-time rewards as flags and integers under PREFIX in a player's trade-route
 * data. Story and friend receipts are high-water marks: they store how many chapters or stages
 * were paid, only ever increase, and treat index n as paid when the stored count is greater than
 * n. captureLegacy turns existing progress fields into receipts and can write them into a separate
 * destination record. Every write only raises a count or sets a flag to true, so running it again
 * never removes a receipt.
 */
package de.raldaro.data;

import de.raldaro.quest.special.RelicQuestStage;
import de.raldaro.quest.special.ShardRelicQuestStage;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.shrine.VillageBondService;

/** Receipts of rewards already paid, stored as trade route entries. */
public final class PersonalResetReceipts {
    public static final String PREFIX = "personal_reset.paid.";

    private PersonalResetReceipts() {
    }

    public static boolean has(PlayerQuestData data, String reward) {
        return data.hasTradeRouteFlag(PREFIX + reward);
    }

    public static void record(PlayerQuestData data, String reward) {
        data.setTradeRouteFlag(PREFIX + reward, true);
    }

    /**
     * Chapter n is paid when the stored count exceeds n. With 3 stored, chapters 0 to 2 count as
     * paid and chapter 3 does not. A null arc is never paid.
     */
    public static boolean storyPaid(PlayerQuestData data, StoryArcType arc, int chapter) {
        return arc != null && data.getTradeRouteInt(PREFIX + "story." + arc.id()) > chapter;
    }

    /**
     * Math.max stops the count from dropping. For example, with 5 stored, a call with 3 leaves 5.
     */
    public static void storyPaidThrough(PlayerQuestData data, StoryArcType arc, int chapters) {
        String key = PREFIX + "story." + arc.id();
        data.setTradeRouteInt(key, Math.max(data.getTradeRouteInt(key), chapters));
    }

    /**
     * Same rule as storyPaid: with 2 stored, stages 0 and 1 count as paid.
     */
    public static boolean friendPaid(PlayerQuestData data, String who, int stage) {
        return data.getTradeRouteInt(PREFIX + "friends." + who) > stage;
    }

    public static void friendPaidThrough(PlayerQuestData data, String who, int stages) {
        String key = PREFIX + "friends." + who;
        data.setTradeRouteInt(key, Math.max(data.getTradeRouteInt(key), stages));
    }

    /**
     * Reads progress from the record and writes receipts back into the same record.
     */
    public static void captureLegacy(PlayerQuestData data) {
        captureLegacy(data, data);
    }

    /**
     * Reads only from data and writes only into destination, merging with any receipts already
     * there.
     */
    public static void captureLegacy(PlayerQuestData data, PlayerQuestData destination) {
        for (StoryArcType arc : StoryArcType.values()) {
            // A completed arc is recorded as its full chapter count; otherwise the current chapter
            // progress is used.
            storyPaidThrough(destination, arc, data.getStoryCompleted().contains(arc.id())
                    ? arc.chapterCount()
                    : data.getStoryChapterProgress(arc.id()));
        }
        // Only these three friends are captured, each from its stored stage value.
        for (String who : new String[]{"simon", "lutte", "marius"}) {
            friendPaidThrough(destination, who, data.getTradeRouteInt("friends." + who + ".stage"));
        }
        if (data.getShardRelicQuestStage() == ShardRelicQuestStage.COMPLETED) {
            record(destination, "relic.shards");
        }
        if (data.getMerchantSealQuestStage() == RelicQuestStage.COMPLETED) {
            record(destination, "relic.merchant");
        }
        if (data.getShepherdFluteQuestStage() == RelicQuestStage.COMPLETED) {
            record(destination, "relic.shepherd");
        }
        if (data.getApiaristSmokerQuestStage() == RelicQuestStage.COMPLETED) {
            record(destination, "relic.apiarist");
        }
        if (data.getSurveyorCompassQuestStage() == RelicQuestStage.COMPLETED) {
            record(destination, "relic.surveyor");
        }
        // The intro counts as paid if the first-daily flag is set or any last reward day is set,
        // meaning a value other than -1.
        if (data.hasTradeRouteFlag("guild_intro.first_daily_completed")
                || data.getLastRewardDay() != -1L) {
            record(destination, "intro");
        }
        if (data.hasTradeRouteFlag("guild_intro.welcome_completed")) {
            record(destination, "welcome");
        }
        // Lutte's supplies count as paid when the materials value is 1 or the friend stage has
        // reached 2.
        if (data.getTradeRouteInt("friends.lutte.materials") == 1
                || data.getTradeRouteInt("friends.lutte.stage") >= 2) {
            record(destination, "supplies.lutte");
        }
        // The shrine-chain supplies count as paid when chapter progress is beyond 4, or exactly 4
        // while that arc is the active one.
        if (data.getStoryChapterProgress(StoryArcType.SHRINES_BETWEEN_ROADS.id()) > 4
                || (data.getActiveStoryArc() == StoryArcType.SHRINES_BETWEEN_ROADS
                && data.getStoryChapterProgress(StoryArcType.SHRINES_BETWEEN_ROADS.id()) == 4)) {
            record(destination, "supplies.shrine_chain");
        }
        // Each historical village in afterstory state 2 gets a receipt keyed by dimension and x/z.
        // A blank dimension falls back to the overworld, so a village at 120, -40 gives
        // afterstory.minecraft:overworld:120:-40.
        for (int i = 0; i < VillageBondService.historicalVillageCount(data); i++) {
            String key = VillageBondService.villageKey(i, "");
            if (data.getTradeRouteInt(key + "afterstory_state") == 2) {
                String dimension = data.getTradeRouteString(key + "dimension");
                if (dimension.isBlank()) dimension = "minecraft:overworld";
                record(destination, "afterstory." + dimension + ":"
                        + data.getTradeRouteInt(key + "x") + ":"
                        + data.getTradeRouteInt(key + "z"));
            }
        }
        // Milestone flags with the town reward prefix become receipts carrying the same suffix, so
        // guild_town.reward.abc is recorded as town.abc.
        for (String key : data.getMilestoneFlags()) {
            if (key.startsWith("guild_town.reward.")) {
                record(destination, "town." + key.substring("guild_town.reward.".length()));
            }
        }
    }
}
