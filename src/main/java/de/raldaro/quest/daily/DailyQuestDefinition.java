/*
 * The contract for one daily quest type: its texts, progress line, completion check and reward.
 * Several defaults change behaviour when PeacefulRepeatableSupplies.daily(world, type()) is true.
 * In that case the description comes from that helper, the reward completion is transformed,
 * completion moves to questmaster turn-in, requirements are consumed through it, and claims are
 * blocked until dailyComplete passes. When it is false, a quest completes automatically and
 * nothing is consumed.
 */
package de.raldaro.quest.daily;

import de.raldaro.quest.QuestCompletionMode;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface DailyQuestDefinition {

    DailyQuestService.DailyQuestType type();

    Component title();

    Component offerParagraph1();

    Component offerParagraph2();

    /**
     * When daily() is false, the two offer paragraphs are the description.
     */
    default List<Component> descriptionLines(ServerLevel world, UUID playerId) {
        return de.raldaro.quest.PeacefulRepeatableSupplies.daily(world, type())
                ? de.raldaro.quest.PeacefulRepeatableSupplies.dailyDescription(type())
                : List.of(offerParagraph1(), offerParagraph2());
    }

    Component progressLine(ServerLevel world, UUID playerId);

    boolean isComplete(ServerLevel world, ServerPlayer player);

    DailyQuestCompletion buildCompletion(ServerLevel world);

    default DailyQuestCompletion completionFor(ServerLevel world) {
        // buildCompletion always runs first. Its result is returned unchanged unless daily()
        // holds, in which case it goes through completion().
        DailyQuestCompletion completion = buildCompletion(world);
        return de.raldaro.quest.PeacefulRepeatableSupplies.daily(world, type())
                ? de.raldaro.quest.PeacefulRepeatableSupplies.completion(completion) : completion;
    }

    default QuestCompletionMode completionMode() {
        return QuestCompletionMode.AUTOMATIC;
    }

    /**
     * This overload uses completionMode() only when daily() is false, so overriding
     * completionMode() has no effect in the daily() case.
     */
    default QuestCompletionMode completionMode(ServerLevel world) {
        return de.raldaro.quest.PeacefulRepeatableSupplies.daily(world, type())
                ? QuestCompletionMode.QUESTMASTER_TURN_IN : completionMode();
    }

    default boolean consumeCompletionRequirements(ServerLevel world, ServerPlayer player) {
        // This returns true without consuming anything when daily() is false; otherwise it returns
        // the result of consumeDaily.
        return !de.raldaro.quest.PeacefulRepeatableSupplies.daily(world, type())
                || de.raldaro.quest.PeacefulRepeatableSupplies.consumeDaily(world, player, type());
    }

    default net.minecraft.network.chat.Component claimBlockedMessage(
            ServerLevel world, ServerPlayer player) {
        // A null result means the claim is not blocked. The blocked() message appears only when
        // daily() holds and dailyComplete is still false.
        return de.raldaro.quest.PeacefulRepeatableSupplies.daily(world, type())
                && !de.raldaro.quest.PeacefulRepeatableSupplies.dailyComplete(world, player, type())
                ? de.raldaro.quest.PeacefulRepeatableSupplies.blocked() : null;
    }

    /** By default ignores allRequirements and delegates to the two-argument form. */
    default net.minecraft.network.chat.Component claimBlockedMessage(
            ServerLevel world, ServerPlayer player, boolean allRequirements) {
        return claimBlockedMessage(world, player);
    }

    /**
     * Every event hook below does nothing by default, so a definition reacts only to the events it
     * overrides.
     */
    default void onAccepted(ServerLevel world, ServerPlayer player) {
    }

    default void onServerTick(ServerLevel world, ServerPlayer player) {
    }

    default void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
    }

    default void onBeeNestInteract(ServerLevel world, ServerPlayer player, BlockState state, ItemStack inHand) {
    }

    default void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack inHand) {
    }

    default void onSheepSheared(ServerLevel world, ServerPlayer player, Sheep sheep) {
    }

    default void onTrackedItemPickup(ServerLevel world, ServerPlayer player, ItemStack stack, int prePickupCount) {
    }

    default void onFurnaceOutput(ServerLevel world, ServerPlayer player, ItemStack stack) {
    }

    default void onVillagerTrade(ServerLevel world, ServerPlayer player, ItemStack result) {
    }

    default void onAnimalLove(ServerLevel world, ServerPlayer player, Animal animal) {
    }

    default void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killedEntity) {
    }
}
