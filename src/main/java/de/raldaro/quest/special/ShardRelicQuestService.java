package de.raldaro.quest.special;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.QuestTrackerService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The shard relic quest's share of item pickups: while its trial runs, every tracked item that
 * reaches the player is counted in the player's quest data under "special.shards.<item id>".
 */
public final class ShardRelicQuestService {
	private ShardRelicQuestService() {
	}

	public static void onTrackedItemPickup(ServerLevel world, ServerPlayer player, ItemStack stack, int count) {
		// Null input, an empty stack and a count of zero or less are dropped, so a stored total
		// never shrinks.
		if (world == null || player == null || stack == null || stack.isEmpty() || count <= 0) return;
		QuestState state = QuestState.get(world.getServer());
		PlayerQuestData data = state.getPlayerData(player.getUUID());
		// Pickups made outside the trial are never counted, and they are not added later.
		if (data.getShardRelicQuestStage() != ShardRelicQuestStage.TRIAL_ACTIVE) return;
		String key = "special.shards." + BuiltInRegistries.ITEM.getKey(stack.getItem());
		// Each item id has its own running total. For example, picking up 3 and then 2 of the same
		// item stores 5.
		data.setTradeRouteInt(key, data.getTradeRouteInt(key) + count);
		// Marks the state to be saved. Without this call the new total can be lost.
		state.setDirty();
		QuestTrackerService.refresh(world, player);
	}
}
