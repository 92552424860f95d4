package de.raldaro.quest.special;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The special quests' share of the server events. Its tick drives the friends' quests; blocks placed
 * for Lutte's coastal signals reach {@link LutteCoastalQuest#placed} through the block-placement
 * mixin. No special quest consumes a click or forbids a break.
 */
public final class SpecialQuestService {
	private SpecialQuestService() {
	}

	/**
	 * Only the friends' quests are driven from this tick.
	 */
	public static void onServerTick(MinecraftServer server) {
		FriendsQuestService.onServerTick(server);
	}

	/**
	 * PASS lets the click go on to other handlers and to vanilla handling.
	 */
	public static InteractionResult onUseBlock(ServerLevel world, ServerPlayer player, BlockPos pos) {
		return InteractionResult.PASS;
	}

	public static InteractionResult onUseEntity(ServerLevel world, ServerPlayer player, InteractionHand hand,
			Entity entity, ItemStack stack) {
		return InteractionResult.PASS;
	}

	/**
	 * Returning false here would cancel every break for every player.
	 */
	public static boolean allowBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos) {
		return true;
	}

	/** Broken blocks reach the coastal quest through the level's block changes; nothing to add here. */
	public static void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
	}
}
