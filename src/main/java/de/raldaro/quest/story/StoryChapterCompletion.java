package de.raldaro.quest.story;

import de.raldaro.reputation.ReputationService;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * What claiming a chapter gives: the title, three completion lines, currency, experience levels,
 * reputation on one track, and an optional item (null for none).
 */
public record StoryChapterCompletion(
		Component title,
		Component completionLine1,
		Component completionLine2,
		Component completionLine3,
		long currencyReward,
		int levels,
		ReputationService.ReputationTrack reputationTrack,
		int reputationAmount,
		ItemStack rewardItem
) {
}
