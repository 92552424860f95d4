/*
 * Gives certain daily and weekly quest types a supply variant on Peaceful difficulty, where the
 * player hands in fixed item amounts. daily and weekly decide whether the variant applies. The
 * progress, complete, consume and description methods all read the same per-type requirement maps.
 * The completion overloads rebuild the result record with peaceful texts while keeping its
 * rewards. A type with no listed supplies gets an empty map, which disables the variant.
 */
package de.raldaro.quest;

import de.raldaro.quest.daily.DailyQuestCompletion;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.weekly.WeeklyQuestCompletion;
import de.raldaro.quest.weekly.WeeklyQuestService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PeacefulRepeatableSupplies {

    private PeacefulRepeatableSupplies() {}

    /**
     * The variant needs both Peaceful difficulty and a non-empty supply map; a null level gives
     * false.
     */
    public static boolean daily(ServerLevel level, DailyQuestService.DailyQuestType type) {
        return level != null && level.getDifficulty() == Difficulty.PEACEFUL && !dailyItems(type).isEmpty();
    }

    public static boolean weekly(ServerLevel level, WeeklyQuestService.WeeklyQuestType type) {
        return level != null && level.getDifficulty() == Difficulty.PEACEFUL && !weeklyItems(type).isEmpty();
    }

    /**
     * Each listed daily type needs one item, for example 16 cobblestone for ZOMBIE_CULL; other
     * types return an empty map.
     */
    private static Map<Item, Integer> dailyItems(DailyQuestService.DailyQuestType type) {
        if (type == null) return Map.of();
        return switch (type) {
            case ZOMBIE_CULL -> Map.of(Items.COBBLESTONE, 16);
            case SKELETON_PATROL -> Map.of(Items.TORCH, 16);
            case SPIDER_SWEEP -> Map.of(Items.OAK_FENCE, 8);
            case CREEPER_WATCH -> Map.of(Items.COAL, 12);
            default -> Map.of();
        };
    }

    private static Map<Item, Integer> weeklyItems(WeeklyQuestService.WeeklyQuestType type) {
        if (type == null) return Map.of();
        // Insertion order is kept so progress rows and description lines list items in this order,
        // for example cobblestone before torches for NIGHT_WATCH.
        LinkedHashMap<Item, Integer> items = new LinkedHashMap<>();
        if (type == WeeklyQuestService.WeeklyQuestType.NIGHT_WATCH) {
            items.put(Items.COBBLESTONE, 32);
            items.put(Items.TORCH, 16);
        } else if (type == WeeklyQuestService.WeeklyQuestType.ROAD_WARDEN) {
            items.put(Items.BREAD, 32);
            items.put(Items.OAK_FENCE, 16);
        }
        return items;
    }

    private static Component row(Item item, int current, int target) {
        return Component.translatable("screen.village-quest.ui_review.objective_row",
                Component.translatable(item.getDescriptionId()), current, target);
    }

    /**
     * Shows the first entry of the daily map, which holds one item per type. The player is
     * looked up by UUID among online players.
     */
    public static Component dailyProgress(ServerLevel level, UUID playerId, DailyQuestService.DailyQuestType type) {
        // Requires a type with supplies, because an empty map makes next() throw.
        Map.Entry<Item, Integer> item = dailyItems(type).entrySet().iterator().next();
        return row(item.getKey(), DailyQuestService.countCompletionItem(level,
                level.getServer().getPlayerList().getPlayer(playerId), item.getKey()), item.getValue());
    }

    public static List<Component> weeklyProgress(ServerLevel level, UUID playerId,
                                                  WeeklyQuestService.WeeklyQuestType type) {
        // The player is looked up once and shared by every row; the lookup can find no player if
        // they are offline.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        return weeklyItems(type).entrySet().stream()
                .map(entry -> row(entry.getKey(), WeeklyQuestService.countCompletionItem(level, player,
                        entry.getKey()), entry.getValue()))
                .toList();
    }

    public static boolean dailyComplete(ServerLevel level, ServerPlayer player, DailyQuestService.DailyQuestType type) {
        // The emptiness check matters because allMatch on an empty stream is true. For example,
        // NIGHT_WATCH with 40 cobblestone and 10 torches fails on torches, since 10 < 16.
        return player != null && !dailyItems(type).isEmpty()
                && dailyItems(type).entrySet().stream().allMatch(entry ->
                DailyQuestService.countCompletionItem(level, player, entry.getKey()) >= entry.getValue());
    }

    public static boolean weeklyComplete(ServerLevel level, ServerPlayer player,
                                          WeeklyQuestService.WeeklyQuestType type) {
        return player != null && !weeklyItems(type).isEmpty()
                && weeklyItems(type).entrySet().stream().allMatch(entry ->
                WeeklyQuestService.countCompletionItem(level, player, entry.getKey()) >= entry.getValue());
    }

    /**
     * The same requirement map that the completion check reads is passed to the service for
     * removal.
     */
    public static boolean consumeDaily(ServerLevel level, ServerPlayer player, DailyQuestService.DailyQuestType type) {
        return DailyQuestService.consumeCompletionItemRequirements(level, player, dailyItems(type));
    }

    public static boolean consumeWeekly(ServerLevel level, ServerPlayer player, WeeklyQuestService.WeeklyQuestType type) {
        return WeeklyQuestService.consumeCompletionItemRequirements(level, player, weeklyItems(type));
    }

    public static List<Component> dailyDescription(DailyQuestService.DailyQuestType type) {
        return description(dailyItems(type));
    }

    public static List<Component> weeklyDescription(WeeklyQuestService.WeeklyQuestType type) {
        return description(weeklyItems(type));
    }

    /**
     * The first line is the offer text, followed by one line per item with its amount; for
     * example, ROAD_WARDEN gives three lines: the offer, 32 bread and 16 oak fences.
     */
    private static List<Component> description(Map<Item, Integer> items) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(QuestRuleText.translate("quest.village-quest.repeatable.peaceful.offer"));
        for (Map.Entry<Item, Integer> item : items.entrySet()) {
            lines.add(Component.translatable("quest.village-quest.repeatable.peaceful.supply",
                    item.getValue(), Component.translatable(item.getKey().getDescriptionId())));
        }
        return List.copyOf(lines);
    }

    /**
     * Message key for a repeatable quest whose peaceful supplies are missing.
     */
    public static Component blocked() {
        return Component.translatable("quest.village-quest.repeatable.peaceful.missing");
    }

    /**
     * The index picks one of the numbered completion keys; the overloads below use 1 to 3.
     */
    private static Component completion(int index) {
        return Component.translatable("quest.village-quest.repeatable.peaceful.complete." + index);
    }

    /**
     * Only the three text slots change; title, currency, other rewards, levels and reputation are
     * carried over from base.
     */
    public static DailyQuestCompletion completion(DailyQuestCompletion base) {
        return new DailyQuestCompletion(base.title(), completion(1), completion(2), completion(3),
                base.currencyReward(), base.rewardB(), base.rewardC(), base.levels(),
                base.reputationTrack(), base.reputationAmount());
    }

    /**
     * Applies the same text substitution to weekly results.
     */
    public static WeeklyQuestCompletion completion(WeeklyQuestCompletion base) {
        return new WeeklyQuestCompletion(base.title(), completion(1), completion(2), completion(3),
                base.currencyReward(), base.rewardB(), base.rewardC(), base.levels(),
                base.reputationTrack(), base.reputationAmount());
    }
}
