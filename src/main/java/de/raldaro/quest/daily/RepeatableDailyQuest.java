/*
 * Defines a daily quest built from one or two counted goals, with all of its translation keys hung
 * off one prefix taken from the type's text. When peaceful supplies apply to the type, progress,
 * completion and item consumption are handed to PeacefulRepeatableSupplies. Otherwise the goals
 * read and write the player's quest data. Accepting the quest resets every goal. Each game event
 * then goes through one shared counter, which saves and refreshes the open quest-master window
 * only when some goal moved. The quest needs a quest-master turn-in as soon as any goal counts
 * held items.
 */
package de.raldaro.quest.daily;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.PeacefulRepeatableSupplies;
import de.raldaro.quest.QuestCompletionMode;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.questmaster.QuestMasterUiService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A daily quest made of one or two goals, shown as one progress line
 * "quest.village-quest.daily.<text>.progress" with a current and target argument per goal. It needs
 * a turn-in when a goal counts held items.
 */
final class RepeatableDailyQuest implements DailyQuestDefinition {
    private final DailyQuestService.DailyQuestType type;
    private final List<RepeatableGoal> goals;
    /**
     * The prefix ends in a dot, so keys are plain suffixes: "title" yields
     * "quest.village-quest.daily.<text>.title".
     */
    private final String text;

    /**
     * The goal list is kept by reference, not copied.
     */
    RepeatableDailyQuest(DailyQuestService.DailyQuestType type, List<RepeatableGoal> goals) {
        this.type = type;
        this.goals = goals;
        this.text = "quest.village-quest.daily." + type.text() + ".";
    }

    /**
     * Looks the data up on every call rather than caching it, so each hook sees the current saved
     * state.
     */
    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    @Override
    public DailyQuestService.DailyQuestType type() {
        return type;
    }

    @Override
    public Component title() {
        return Component.translatable(text + "title");
    }

    @Override
    public Component offerParagraph1() {
        return QuestRuleText.translate(text + "offer.1");
    }

    @Override
    public Component offerParagraph2() {
        return QuestRuleText.translate(text + "offer.2");
    }

    @Override
    public Component progressLine(ServerLevel world, UUID playerId) {
        if (PeacefulRepeatableSupplies.daily(world, type)) {
            return PeacefulRepeatableSupplies.dailyProgress(world, playerId, type);
        }
        PlayerQuestData data = data(world, playerId);
        // Null when the player is offline; a held goal then reports 0.
        ServerPlayer player = world.getServer().getPlayerList().getPlayer(playerId);
        RepeatableTargetProfile profile = data.getDailyTargetProfile();
        List<Object> args = new ArrayList<>();
        for (RepeatableGoal goal : goals) {
            // Progress is capped at the target, so 12 counted against a target of 10 shows as 10
            // of 10. Each goal adds its current value and then its target, so two goals give four
            // arguments in goal order.
            args.add(Math.min(goal.current(data, player), goal.target(profile)));
            args.add(goal.target(profile));
        }
        return Component.translatable(text + "progress", args.toArray());
    }

    @Override
    public boolean isComplete(ServerLevel world, ServerPlayer player) {
        if (PeacefulRepeatableSupplies.daily(world, type)) {
            return PeacefulRepeatableSupplies.dailyComplete(world, player, type);
        }
        PlayerQuestData data = data(world, player.getUUID());
        // The profile is read again for each goal, so a changed profile moves every target at
        // once.
        return goals.stream().allMatch(goal -> goal.done(data, player, data.getDailyTargetProfile()));
    }

    @Override
    public DailyQuestCompletion buildCompletion(ServerLevel world) {
        // There are no item rewards, only two empty stacks; currency and levels come from
        // DailyQuestService by type.
        return new DailyQuestCompletion(title(), Component.translatable(text + "complete.1"),
                Component.translatable(text + "complete.2"), Component.translatable(text + "complete.3"),
                DailyQuestService.rewardCurrency(type), ItemStack.EMPTY, ItemStack.EMPTY,
                DailyQuestService.rewardLevels(type), type.track(), type.reputation());
    }

    @Override
    public QuestCompletionMode completionMode() {
        // Held items must be handed over and taken, so one held goal is enough to require the
        // quest-master turn-in.
        return goals.stream().anyMatch(goal -> goal.kind() == RepeatableGoal.Kind.HELD)
                ? QuestCompletionMode.QUESTMASTER_TURN_IN : QuestCompletionMode.AUTOMATIC;
    }

    @Override
    public boolean consumeCompletionRequirements(ServerLevel world, ServerPlayer player) {
        if (PeacefulRepeatableSupplies.daily(world, type)) {
            return DailyQuestDefinition.super.consumeCompletionRequirements(world, player);
        }
        // Amounts are summed per item across the held goals. Without any held goal the map is
        // empty.
        return DailyQuestService.consumeCompletionItemRequirements(world, player,
                RepeatableGoal.heldItems(goals, data(world, player.getUUID()).getDailyTargetProfile()));
    }

    @Override
    public void onAccepted(ServerLevel world, ServerPlayer player) {
        PlayerQuestData data = data(world, player.getUUID());
        goals.forEach(goal -> goal.begin(data, player));
        // Marks the reset values for saving.
        QuestState.get(world.getServer()).setDirty();
    }

    // Each hook runs on every goal and saves only when a goal actually counted.
    private void count(ServerLevel world, ServerPlayer player, BiPredicate<RepeatableGoal, PlayerQuestData> hook) {
        PlayerQuestData data = data(world, player.getUUID());
        boolean counted = false;
        for (RepeatableGoal goal : goals) {
            // The non-short-circuit |= keeps the loop going after a hit. With ||, a second goal
            // matching the same event would never see it.
            counted |= hook.test(goal, data);
        }
        if (counted) {
            QuestState.get(world.getServer()).setDirty();
            // Lets an open quest-master window show the new count at once.
            QuestMasterUiService.refreshIfOpen(world, player);
        }
    }

    @Override
    public void onServerTick(ServerLevel world, ServerPlayer player) {
        // Only statistic goals react to ticks; every other kind returns false here.
        count(world, player, (goal, data) -> goal.onTick(data, data.getDailyTargetProfile(), player));
    }

    @Override
    public void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        // Each goal's own predicate decides whether the broken block counts.
        count(world, player, (goal, data) -> goal.onBreak(data, data.getDailyTargetProfile(), state));
    }

    @Override
    public void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack inHand) {
        // Distinct-use goals also record the entity here, so the same entity will not count twice.
        count(world, player, (goal, data) -> goal.onUse(data, data.getDailyTargetProfile(), player, entity, inHand));
    }

    @Override
    public void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killedEntity) {
        // Kills beyond a goal's target change nothing and trigger no save.
        count(world, player, (goal, data) -> goal.onKill(data, data.getDailyTargetProfile(), killedEntity));
    }
}
