/*
 * Keeps each player's weekly quest in two trade-route strings of their saved quest data: a slot
 * "TYPE:week:profile" for the running quest, and the week of the last reward. The offered type and
 * the target profile are both drawn from a Random seeded by the player's UUID and the current week
 * cycle, so they stay the same all week. accept prepares the reward and writes the slot.
 * onServerTick expires slots of earlier weeks, ticks running quests and completes automatic ones,
 * while turnIn completes turn-in ones. complete clears the slot, records the week, pays through
 * DailyQuestService and finishes the prepared reward, and these changes mark the QuestState dirty.
 */
package de.raldaro.quest.weekly;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.QuestCompletionMode;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.reputation.ReputationService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.util.QuestCalendarService;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Runs each player's weekly quest: one type offered per player and quest week, accepted at the
 * quest master, saved in the trade-route strings as "TYPE:week:profile".
 */
public final class WeeklyQuestService {
    /**
     * Key of the running slot; an empty value means no weekly is running, as cancel, complete and
     * expiry all write "".
     */
    private static final String ACTIVE = "weekly.active";
    /**
     * Key holding, as a decimal string, the quest week in which the player last got the weekly
     * reward; offeredType compares it with the current week.
     */
    private static final String REWARDED = "weekly.rewarded_week";

    /** Every weekly quest with its text segment ("quest.village-quest.weekly.<text>...") and base reward. */
    public enum WeeklyQuestType {
        /**
         * Constructor order: text segment, currency, levels, reputation track, reputation amount.
         */
        HARVEST_FOR_VILLAGE("harvest", 24, 3, ReputationService.ReputationTrack.CRAFTING, 10),
        BAKEHOUSE_STOCK("bakehouse", 26, 3, ReputationService.ReputationTrack.CRAFTING, 10),
        SMITH_WEEK("smith", 32, 4, ReputationService.ReputationTrack.CRAFTING, 12),
        STALL_AND_PASTURE("pasture", 24, 3, ReputationService.ReputationTrack.CRAFTING, 10),
        MARKET_WEEK("market", 28, 3, ReputationService.ReputationTrack.TRADE, 12),
        NIGHT_WATCH("nightwatch", 28, 4, ReputationService.ReputationTrack.TRADE, 10),
        ROAD_WARDEN("roadwarden", 28, 4, ReputationService.ReputationTrack.TRADE, 10);

        private final String text;
        private final long currency;
        private final int levels;
        private final ReputationService.ReputationTrack track;
        private final int reputation;

        WeeklyQuestType(String text, long currency, int levels, ReputationService.ReputationTrack track, int reputation) {
            this.text = text;
            this.currency = currency;
            this.levels = levels;
            this.track = track;
            this.reputation = reputation;
        }

        String text() {
            return text;
        }

        long currency() {
            return currency;
        }

        int levels() {
            return levels;
        }

        ReputationService.ReputationTrack track() {
            return track;
        }

        int reputation() {
            return reputation;
        }
    }

    private WeeklyQuestService() {
    }

    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    /**
     * Accepts only exactly three ':'-separated parts; an empty slot splits into one empty part and
     * so yields null, as does a string with a missing or extra field.
     */
    private static String[] slot(PlayerQuestData data) {
        String[] slot = data.getTradeRouteString(ACTIVE).split(":");
        return slot.length == 3 ? slot : null;
    }

    /**
     * A missing slot, or a first field that names no constant, gives null, so such a slot reads as
     * no weekly.
     */
    private static WeeklyQuestType activeType(PlayerQuestData data) {
        String[] slot = slot(data);
        try {
            return slot == null ? null : WeeklyQuestType.valueOf(slot[0]);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * -1 stands for a missing slot or a non-numeric week field.
     */
    private static long slotWeek(PlayerQuestData data) {
        String[] slot = slot(data);
        try {
            return slot == null ? -1L : Long.parseLong(slot[1]);
        } catch (NumberFormatException malformed) {
            return -1L;
        }
    }

    /** The target profile of the running weekly. */
    static RepeatableTargetProfile profile(PlayerQuestData data) {
        // Falls back to NORMAL when the slot is missing or its third field is not an integer.
        String[] slot = slot(data);
        try {
            return slot == null ? RepeatableTargetProfile.NORMAL : RepeatableTargetProfile.byId(Integer.parseInt(slot[2]));
        } catch (NumberFormatException malformed) {
            return RepeatableTargetProfile.NORMAL;
        }
    }

    /**
     * A slot only counts while its week equals the current week cycle; a slot from an earlier week
     * stays stored until onServerTick clears it, but is already inactive here.
     */
    public static boolean isWeeklyActive(ServerLevel world, UUID player) {
        PlayerQuestData data = data(world, player);
        return activeType(data) != null && slotWeek(data) == QuestCalendarService.currentWeekCycle();
    }

    /** The running weekly of this week, or null. */
    public static WeeklyQuestType activeQuest(ServerLevel world, UUID player) {
        return isWeeklyActive(world, player) ? activeType(data(world, player)) : null;
    }

    /** This week's weekly for the player, fixed by player and week; null once it was rewarded. */
    public static WeeklyQuestType offeredType(ServerLevel world, UUID player) {
        long week = QuestCalendarService.currentWeekCycle();
        // Once complete has recorded this week in REWARDED, nothing is offered until the week
        // cycle changes.
        if (data(world, player).getTradeRouteString(REWARDED).equals(Long.toString(week))) {
            return null;
        }
        WeeklyQuestType[] types = WeeklyQuestType.values();
        // The seeded Random gives the same pick on every call for the same player and week, so the
        // offer is stable across openings of the screen.
        return types[random(player, week).nextInt(types.length)];
    }

    private static Random random(UUID player, long week) {
        // The seed mixes both halves of the UUID with the week times 7919; for week 2 the week
        // term is 15838. A new Random is built on each call, so its first draw can be reproduced.
        return new Random(player.getMostSignificantBits() ^ player.getLeastSignificantBits() ^ (week * 7919L));
    }

    /** Starts this week's offered weekly; refused while one runs or after this week's reward. */
    public static boolean accept(ServerLevel world, ServerPlayer player) {
        // A null offer means this week's reward was already paid, so a second weekly in the same
        // week is refused.
        WeeklyQuestType type = offeredType(world, player.getUUID());
        if (type == null || isWeeklyActive(world, player.getUUID())) {
            return false;
        }
        long week = QuestCalendarService.currentWeekCycle();
        // A fresh Random from the same seed, so the profile id 0, 1 or 2 is also fixed per player
        // and week; a cancelled and re-accepted weekly gets the same profile.
        RepeatableTargetProfile profile = RepeatableTargetProfile.byId(random(player.getUUID(), week).nextInt(3));
        // The reward is prepared before anything is stored, so when prepare refuses, the player's
        // slot stays as it was.
        if (!VanillaRewardService.prepare(world, player, "weekly", "weekly:" + type.name(),
                VanillaRewardService.weeklyIdentity(type.name()), profile, null)) {
            return false;
        }
        PlayerQuestData data = data(world, player.getUUID());
        // Writes the slot in the format slot() parses, e.g. "SMITH_WEEK:12:1" for week 12 and
        // profile id 1; a slot left from an earlier week is overwritten.
        data.setTradeRouteString(ACTIVE, type.name() + ":" + week + ":" + profile.id());
        WeeklyQuestDefinition definition = WeeklyQuestGenerator.definition(type);
        definition.begin(world, player);
        QuestState.get(world.getServer()).setDirty();
        player.sendSystemMessage(Component.translatable("quest.village-quest.weekly.accepted", definition.title()), false);
        return true;
    }

    /** Gives up this week's weekly: the slot and its prepared reward are dropped. */
    public static void cancelThisWeek(ServerLevel world, UUID player) {
        // Only the slot is cleared, not REWARDED, so offeredType still offers the same type this
        // week and it can be accepted again.
        data(world, player).setTradeRouteString(ACTIVE, "");
        VanillaRewardService.state(world, player).forget("weekly");
        QuestState.get(world.getServer()).setDirty();
    }

    /** Hands in a finished weekly that needs a turn-in: takes what it needs and pays it. */
    public static boolean turnIn(ServerLevel world, ServerPlayer player) {
        // With no running weekly the type is null, definition returns null, and the check below
        // returns false.
        WeeklyQuestType type = activeQuest(world, player.getUUID());
        WeeklyQuestDefinition definition = WeeklyQuestGenerator.definition(type);
        if (definition == null || definition.completionMode(world) != QuestCompletionMode.QUESTMASTER_TURN_IN) {
            return false;
        }
        if (!definition.isComplete(world, player)) {
            player.sendSystemMessage(Component.translatable("quest.village-quest.weekly.not_ready"), false);
            return false;
        }
        // Requirements are taken only after the completeness check; if taking them fails, nothing
        // is paid and the slot stays.
        if (!definition.consumeCompletionRequirements(world, player)) {
            return false;
        }
        complete(world, player, type, definition);
        return true;
    }

    private static void complete(ServerLevel world, ServerPlayer player, WeeklyQuestType type,
                                 WeeklyQuestDefinition definition) {
        PlayerQuestData data = data(world, player.getUUID());
        // The slot is cleared and the week recorded before paying, so the quest counts as done for
        // this week and is neither offered nor completed again.
        data.setTradeRouteString(ACTIVE, "");
        data.setTradeRouteString(REWARDED, Long.toString(QuestCalendarService.currentWeekCycle()));
        WeeklyQuestCompletion completion = definition.completionFor(world);
        // The amounts come from definition.completionFor(world); rewardB and rewardC are passed
        // together as the list argument.
        DailyQuestService.pay(world, player, completion.currencyReward(), completion.levels(),
                completion.reputationTrack(), completion.reputationAmount(),
                List.of(completion.rewardB(), completion.rewardC()));
        for (Component line : List.of(completion.title(), completion.completionLine1(),
                completion.completionLine2(), completion.completionLine3())) {
            player.sendSystemMessage(line, false);
        }
        QuestState.get(world.getServer()).setDirty();
        VanillaRewardService.complete(world, player, "weekly", VanillaRewardService.weeklyIdentity(type.name()));
    }

    /** Expires weeklies of earlier weeks, counts statistics and completes automatic weeklies. */
    public static void onServerTick(MinecraftServer server) {
        long week = QuestCalendarService.currentWeekCycle();
        // Iterates over a snapshot copy of the online players.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            ServerLevel world = player.level();
            PlayerQuestData data = data(world, player.getUUID());
            // Players without a slot are skipped before any parsing.
            if (data.getTradeRouteString(ACTIVE).isEmpty()) {
                continue;
            }
            WeeklyQuestType type = activeType(data);
            // A slot that does not parse, or belongs to an earlier week, expires: it is cleared
            // and its prepared reward forgotten, with no payout.
            if (type == null || slotWeek(data) != week) {
                data.setTradeRouteString(ACTIVE, "");
                VanillaRewardService.state(world, player.getUUID()).forget("weekly");
                QuestState.get(server).setDirty();
                continue;
            }
            WeeklyQuestDefinition definition = WeeklyQuestGenerator.definition(type);
            // Only a true result from tick marks the state dirty.
            if (definition.tick(world, player)) {
                QuestState.get(server).setDirty();
            }
            // Automatic weeklies finish here on the first tick they are complete; turn-in weeklies
            // wait for turnIn.
            if (definition.completionMode(world) == QuestCompletionMode.AUTOMATIC && definition.isComplete(world, player)) {
                complete(world, player, type, definition);
            }
        }
    }

    /**
     * Delegates to RepeatableGoal.count with the player and item.
     */
    public static int countCompletionItem(ServerLevel world, ServerPlayer player, Item item) {
        return RepeatableGoal.count(player, item);
    }

    /** Takes all listed items, or none when any is short (as for a daily). */
    public static boolean consumeCompletionItemRequirements(ServerLevel world, ServerPlayer player,
                                                            Map<Item, Integer> items) {
        return DailyQuestService.consumeCompletionItemRequirements(world, player, items);
    }
}
