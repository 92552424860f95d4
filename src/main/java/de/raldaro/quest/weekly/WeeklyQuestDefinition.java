/*
 * Describes one weekly quest type through its goal lines and answers the questions asked about a
 * running weekly: its texts, progress, completion, turn-in and reward. When
 * PeacefulRepeatableSupplies.weekly holds for the world, the description, progress, completion
 * check, consumption and reward all come from the supplies instead of the goals. Otherwise the
 * goals are flattened from the lines and asked for their state against the target profile that
 * WeeklyQuestService derives from the player's data. begin and tick are package-private and hand
 * each goal the player's data.
 */
package de.raldaro.quest.weekly;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.PeacefulRepeatableSupplies;
import de.raldaro.quest.QuestCompletionMode;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One weekly quest type: its texts and goals. Each list of goals is one progress line
 * "quest.village-quest.weekly.<text>.progress.<n>" with a current and target argument per goal.
 * Weeklies count statistics on the tick and items held at turn-in.
 */
public final class WeeklyQuestDefinition {
    private final WeeklyQuestService.WeeklyQuestType type;
    private final List<List<RepeatableGoal>> lines;
    /**
     * Key prefix ending in a dot, so appending "title" gives
     * "quest.village-quest.weekly.<text>.title".
     */
    private final String text;

    WeeklyQuestDefinition(WeeklyQuestService.WeeklyQuestType type, List<List<RepeatableGoal>> lines) {
        this.type = type;
        this.lines = lines;
        this.text = "quest.village-quest.weekly." + type.text() + ".";
    }

    /**
     * Rebuilt on every call by joining the lines in order; that order is the order in which goals
     * begin and tick.
     */
    private List<RepeatableGoal> goals() {
        return lines.stream().flatMap(List::stream).toList();
    }

    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    public Component title() {
        return Component.translatable(text + "title");
    }

    /** The offer text; on Peaceful the supplies replace the combat weeklies. */
    public List<Component> descriptionLines(ServerLevel world) {
        return PeacefulRepeatableSupplies.weekly(world, type)
                ? PeacefulRepeatableSupplies.weeklyDescription(type)
                : List.of(QuestRuleText.translate(text + "offer.1"), QuestRuleText.translate(text + "offer.2"));
    }

    public List<Component> progressLines(ServerLevel world, UUID playerId) {
        if (PeacefulRepeatableSupplies.weekly(world, type)) {
            return PeacefulRepeatableSupplies.weeklyProgress(world, playerId, type);
        }
        PlayerQuestData data = data(world, playerId);
        // Null when the player is offline; goals receive that null as it is.
        ServerPlayer player = world.getServer().getPlayerList().getPlayer(playerId);
        RepeatableTargetProfile profile = WeeklyQuestService.profile(data);
        List<Component> result = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            List<Object> args = new ArrayList<>();
            for (RepeatableGoal goal : lines.get(i)) {
                // Current is capped at the target, so a goal at 70 of 64 shows 64/64.
                args.add(Math.min(goal.current(data, player), goal.target(profile)));
                args.add(goal.target(profile));
            }
            // Lines are numbered from 1: the first list of goals uses "progress.1" with two
            // arguments per goal.
            result.add(Component.translatable(text + "progress." + (i + 1), args.toArray()));
        }
        return List.copyOf(result);
    }

    public boolean isComplete(ServerLevel world, ServerPlayer player) {
        if (PeacefulRepeatableSupplies.weekly(world, type)) {
            return PeacefulRepeatableSupplies.weeklyComplete(world, player, type);
        }
        PlayerQuestData data = data(world, player.getUUID());
        // Every goal must be done; a type with no goals counts as complete, since allMatch on an
        // empty stream is true.
        return goals().stream().allMatch(goal -> goal.done(data, player, WeeklyQuestService.profile(data)));
    }

    /** Peaceful supplies and held goals need a turn-in at the quest master. */
    public QuestCompletionMode completionMode(ServerLevel world) {
        // The || binds before the ?:, so either the Peaceful supplies or any HELD goal selects the
        // turn-in.
        return PeacefulRepeatableSupplies.weekly(world, type)
                || goals().stream().anyMatch(goal -> goal.kind() == RepeatableGoal.Kind.HELD)
                ? QuestCompletionMode.QUESTMASTER_TURN_IN : QuestCompletionMode.AUTOMATIC;
    }

    public boolean consumeCompletionRequirements(ServerLevel world, ServerPlayer player) {
        if (PeacefulRepeatableSupplies.weekly(world, type)) {
            return PeacefulRepeatableSupplies.consumeWeekly(world, player, type);
        }
        // Only the items of held goals, at the profile's targets, are taken from the player.
        return WeeklyQuestService.consumeCompletionItemRequirements(world, player,
                RepeatableGoal.heldItems(goals(), WeeklyQuestService.profile(data(world, player.getUUID()))));
    }

    public WeeklyQuestCompletion completionFor(ServerLevel world) {
        WeeklyQuestCompletion completion = new WeeklyQuestCompletion(title(),
                Component.translatable(text + "complete.1"), Component.translatable(text + "complete.2"),
                Component.translatable(text + "complete.3"), type.currency(), ItemStack.EMPTY, ItemStack.EMPTY,
                type.levels(), type.track(), type.reputation());
        // On Peaceful the supplies derive their reward from the normal completion rather than
        // replacing it outright.
        return PeacefulRepeatableSupplies.weekly(world, type)
                ? PeacefulRepeatableSupplies.completion(completion) : completion;
    }

    void begin(ServerLevel world, ServerPlayer player) {
        PlayerQuestData data = data(world, player.getUUID());
        goals().forEach(goal -> goal.begin(data, player));
    }

    /** True when a counted statistic moved. */
    boolean tick(ServerLevel world, ServerPlayer player) {
        PlayerQuestData data = data(world, player.getUUID());
        // Starts false, so a type whose goals count nothing reports no movement.
        boolean counted = false;
        for (RepeatableGoal goal : goals()) {
            // |= does not short-circuit, so every goal ticks even after an earlier one counted;
            // with || the later goals would be skipped.
            counted |= goal.onTick(data, WeeklyQuestService.profile(data), player);
        }
        return counted;
    }
}
