package de.raldaro.quest.weekly;

import de.raldaro.reputation.ReputationService;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * What finishing a weekly quest gives: the title, three completion lines, currency, up to two item
 * rewards (empty or null for none), experience levels and reputation on one track.
 */
public record WeeklyQuestCompletion(
        Component title,
        Component completionLine1,
        Component completionLine2,
        Component completionLine3,
        long currencyReward,
        ItemStack rewardB,
        ItemStack rewardC,
        int levels,
        ReputationService.ReputationTrack reputationTrack,
        int reputationAmount
) {
}
