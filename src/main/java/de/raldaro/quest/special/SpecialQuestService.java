package de.raldaro.quest.special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The special quests' share of the server events. Its tick drives the friends' quests. A block
 * click can place a block, but the click event comes before the block exists, so for a player
 * building Lutte's coastal signals the clicked block and its neighbours are looked at again one
 * tick later and every block that appeared there (a new block type) is reported to {@link LutteCoastalQuest#placed}.
 * No special quest consumes a click or forbids a break.
 */
public final class SpecialQuestService {
	/** Positions around a click, with the states they had at the click. */
	private record Click(ServerLevel world, long tick, Map<BlockPos, BlockState> before) {}

	private static final Map<UUID, List<Click>> CLICKS = new HashMap<>();

	private SpecialQuestService() {
	}

	public static void onServerTick(MinecraftServer server) {
		if (!CLICKS.isEmpty()) placements(server);
		FriendsQuestService.onServerTick(server);
	}

	public static InteractionResult onUseBlock(ServerLevel world, ServerPlayer player, BlockPos pos) {
		var progress = FriendsQuestService.progress(world, player.getUUID());
		if (progress.active("lutte") && progress.stage("lutte") == 1) {
			Map<BlockPos, BlockState> before = new HashMap<>();
			before.put(pos.immutable(), world.getBlockState(pos));
			for (Direction direction : Direction.values()) {
				BlockPos next = pos.relative(direction).immutable();
				before.put(next, world.getBlockState(next));
			}
			CLICKS.computeIfAbsent(player.getUUID(), id -> new ArrayList<>())
					.add(new Click(world, world.getGameTime(), before));
		}
		return InteractionResult.PASS;
	}

	public static InteractionResult onUseEntity(ServerLevel world, ServerPlayer player, InteractionHand hand,
			Entity entity, ItemStack stack) {
		return InteractionResult.PASS;
	}

	public static boolean allowBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos) {
		return true;
	}

	/** Broken blocks reach the coastal quest through the level's block changes; nothing to add here. */
	public static void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
	}

	/** Reports the blocks that appeared around the clicks of earlier ticks. */
	private static void placements(MinecraftServer server) {
		List<Runnable> placed = new ArrayList<>();
		CLICKS.entrySet().removeIf(entry -> {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) return true;
			entry.getValue().removeIf(click -> {
				if (click.world().getGameTime() <= click.tick()) return false;
				click.before().forEach((pos, state) -> {
					BlockState now = click.world().getBlockState(pos);
					if (!now.is(Blocks.AIR) && !now.is(state.getBlock())) placed.add(() -> LutteCoastalQuest.placed(click.world(), player, pos));
				});
				return true;
			});
			return entry.getValue().isEmpty();
		});
		placed.forEach(Runnable::run);
	}
}
