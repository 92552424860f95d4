package de.raldaro.quest.story;

import de.raldaro.content.story.ArtifactJourneyStoryArc;
import de.raldaro.content.story.LivingKingdomsStoryArc;
import de.raldaro.content.story.ShrinesBetweenRoadsStoryArc;
import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.reward.VanillaRewardService;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Offers, accepts, ticks and claims the story arcs, one chapter at a time. An arc runs in its lane
 * (StoryLane): accepting a chapter puts the arc into the lane, claiming it (at the quest master, or
 * through completeIfEligible once the parts that record progress see it complete) pays the chapter,
 * moves the arc's progress on and frees the lane for the next chapter's offer.
 */
public final class StoryQuestService {
	/**
	 * EnumMap iterates in declaration order. availableArcType therefore offers arcs in
	 * StoryArcType order, whatever the order they were registered in.
	 */
	private static final Map<StoryArcType, StoryArcDefinition> ARCS = new EnumMap<>(StoryArcType.class);

	static {
		register(new ShrinesBetweenRoadsStoryArc());
		register(new LivingKingdomsStoryArc());
		register(new ArtifactJourneyStoryArc());
	}

	private StoryQuestService() {
	}

	private static void register(StoryArcDefinition arc) {
		ARCS.put(arc.type(), arc);
	}

	private static PlayerQuestData data(ServerLevel world, UUID player) {
		return QuestState.get(world.getServer()).getPlayerData(player);
	}

	/** The registered definition of an arc, or null for an arc without one. */
	public static StoryArcDefinition definition(StoryArcType arc) {
		return arc == null ? null : ARCS.get(arc);
	}

	public static boolean isActive(ServerLevel world, UUID player, StoryArcType arc) {
		// An arc is active only while it holds its own lane. If another arc holds that lane, this
		// arc is not running.
		return arc != null && data(world, player).getStoryLane(StoryLane.forArc(arc)) == arc;
	}

	/** The arc with an accepted chapter, the core lane first; null when none runs. */
	public static StoryArcType activeArcType(ServerLevel world, UUID player) {
		PlayerQuestData data = data(world, player);
		StoryArcType core = data.getStoryLane(StoryLane.CORE);
		// When both lanes hold an arc, the core lane wins.
		return core != null ? core : data.getStoryLane(StoryLane.KINGDOM);
	}

	/** The first registered arc whose next chapter the player may accept now, or null. */
	public static StoryArcType availableArcType(ServerLevel world, UUID player) {
		PlayerQuestData data = data(world, player);
		for (StoryArcDefinition arc : ARCS.values()) {
			// The lane must be empty. Any accepted arc blocks every other arc that uses the same
			// lane.
			if (!data.hasStoryCompleted(arc.type().id()) && data.getStoryLane(StoryLane.forArc(arc.type())) == null
					&& arc.isUnlocked(world, player)) {
				return arc.type();
			}
		}
		return null;
	}

	public static int chapterIndex(ServerLevel world, UUID player, StoryArcType arc) {
		return data(world, player).getStoryChapterProgress(arc.id());
	}

	/** The player's current chapter of the arc, or null past the last one or for an unknown arc. */
	public static StoryChapterDefinition chapter(ServerLevel world, UUID player, StoryArcType arc) {
		StoryArcDefinition definition = definition(arc);
		return definition == null ? null : definition.chapter(chapterIndex(world, player, arc));
	}

	public static boolean isCompleted(ServerLevel world, UUID player, StoryArcType arc) {
		return arc != null && data(world, player).hasStoryCompleted(arc.id());
	}

	public static boolean isReadyForClaim(ServerLevel world, ServerPlayer player, StoryArcType arc) {
		if (!isActive(world, player.getUUID(), arc)) return false;
		StoryChapterDefinition chapter = chapter(world, player.getUUID(), arc);
		return chapter != null && chapter.isComplete(world, player);
	}

	/**
	 * Accepts the player's next chapter of the arc. The lane is set before onAccepted runs, since
	 * chapters read it there.
	 */
	public static boolean accept(ServerLevel world, ServerPlayer player, StoryArcType arc) {
		QuestState state = QuestState.get(world.getServer());
		PlayerQuestData data = state.getPlayerData(player.getUUID());
		StoryArcDefinition definition = definition(arc);
		StoryChapterDefinition chapter = chapter(world, player.getUUID(), arc);
		// Every refusal below returns before any write, so a refused accept leaves the player's
		// data unchanged.
		if (definition == null || chapter == null || !state.storyLanesWritable() || data.hasStoryCompleted(arc.id())
				|| data.getStoryLane(StoryLane.forArc(arc)) != null || !definition.isUnlocked(world, player.getUUID())) {
			return false;
		}
		if (!chapter.canAccept(world, player)) {
			player.sendSystemMessage(chapter.acceptBlockedMessage(world, player), false);
			return false;
		}
		int index = chapterIndex(world, player.getUUID(), arc);
		// The arc's reward choice belongs to its last chapter.
		if (index == definition.chapterCount() - 1 && !VanillaRewardService.prepare(world, player, "story",
				"story:" + arc.id(), identity(arc, index), data.getDailyTargetProfile(), null)) {
			// A failed reward preparation aborts before the lane is taken, so the player can try
			// the accept again.
			return false;
		}
		data.setStoryLane(StoryLane.forArc(arc), arc);
		state.setDirty();
		chapter.onAccepted(world, player);
		player.sendSystemMessage(Component.translatable("quest.village-quest.story.accepted", chapter.title()), false);
		return true;
	}

	private static String identity(StoryArcType arc, int chapter) {
		return arc.id() + ":" + chapter;
	}

	/**
	 * Claims the finished current chapter: pays it unless a receipt shows it was paid before a
	 * personal reset, runs onClaimed and moves the arc on; the last chapter completes the arc.
	 */
	public static boolean claim(ServerLevel world, ServerPlayer player, StoryArcType arc) {
		QuestState state = QuestState.get(world.getServer());
		PlayerQuestData data = state.getPlayerData(player.getUUID());
		StoryArcDefinition definition = definition(arc);
		StoryChapterDefinition chapter = chapter(world, player.getUUID(), arc);
		// isActive is required, so a claim works only for the chapter that was accepted in its
		// lane.
		if (definition == null || chapter == null || !isActive(world, player.getUUID(), arc) || !state.storyLanesWritable()) {
			return false;
		}
		if (!chapter.isComplete(world, player)) {
			player.sendSystemMessage(chapter.claimBlockedMessage(world, player), false);
			return false;
		}
		int index = chapterIndex(world, player.getUUID(), arc);
		StoryChapterCompletion completion = chapter.buildCompletion();
		// After a personal reset, a replayed chapter skips the payout but still sends its
		// messages, runs onClaimed and moves on. The receipt stores index + 1, for example 3 after
		// chapter 2 is paid.
		if (!PersonalResetReceipts.storyPaid(data, arc, index)) {
			DailyQuestService.pay(world, player, completion.currencyReward(), completion.levels(),
					completion.reputationTrack(), completion.reputationAmount(),
					completion.rewardItem() == null ? List.of() : List.of(completion.rewardItem()));
			PersonalResetReceipts.storyPaidThrough(data, arc, index + 1);
		}
		for (Component line : List.of(completion.title(), completion.completionLine1(),
				completion.completionLine2(), completion.completionLine3())) {
			player.sendSystemMessage(line, false);
		}
		// onClaimed runs while the progress still points at this chapter.
		chapter.onClaimed(world, player);
		data.setStoryChapterProgress(arc.id(), index + 1);
		// Clearing the lane frees it for the next chapter's offer; accept fills it again.
		data.setStoryLane(StoryLane.forArc(arc), null);
		// Example: with 5 chapters, claiming index 4 sets the progress to 5, so chapter() returns
		// null from then on and the arc is marked complete.
		if (index + 1 >= definition.chapterCount()) {
			data.setStoryCompleted(arc.id(), true);
			// Uses the same identity that the last chapter's accept prepared: the arc id plus the
			// last index.
			VanillaRewardService.complete(world, player, "story", identity(arc, index));
		}
		// This single setDirty covers every write above, including the receipt.
		state.setDirty();
		return true;
	}

	/** Claims the running chapter of the arc as soon as it is complete. */
	public static void completeIfEligible(ServerLevel world, ServerPlayer player, StoryArcType arc) {
		if (isReadyForClaim(world, player, arc)) claim(world, player, arc);
	}

	/** completeIfEligible for every arc the player runs. */
	public static void completeIfEligible(ServerLevel world, ServerPlayer player) {
		for (StoryLane lane : StoryLane.values()) {
			// A claim in the previous lane only clears that lane, so this lane is still read as it
			// stands.
			StoryArcType arc = data(world, player.getUUID()).getStoryLane(lane);
			if (arc != null) completeIfEligible(world, player, arc);
		}
	}

	/** Ticks the running chapter of every online player. */
	public static void onServerTick(MinecraftServer server) {
		// Iterates over a copy, so changes to the online list during chapter ticks do not break
		// the loop.
		for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
			// Each player is ticked in their own level, not in a shared one.
			ServerLevel world = player.level();
			for (StoryLane lane : StoryLane.values()) {
				StoryArcType arc = data(world, player.getUUID()).getStoryLane(lane);
				StoryChapterDefinition chapter = arc == null ? null : chapter(world, player.getUUID(), arc);
				if (chapter != null) chapter.onServerTick(world, player);
			}
		}
	}

	// The game events reach the one arc whose chapters count them.
	private static ShrinesBetweenRoadsStoryArc shrines(ServerLevel world, ServerPlayer player) {
		// The cast relies on the definition registered for this type being a
		// ShrinesBetweenRoadsStoryArc.
		return isActive(world, player.getUUID(), StoryArcType.SHRINES_BETWEEN_ROADS)
				? (ShrinesBetweenRoadsStoryArc) definition(StoryArcType.SHRINES_BETWEEN_ROADS) : null;
	}

	public static void onUseBlock(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state, ItemStack stack) {
		ShrinesBetweenRoadsStoryArc arc = shrines(world, player);
		// The claim check and the UI refresh run only when the arc reports that the use was
		// counted.
		if (arc != null && arc.onUseBlock(world, player, pos, state)) {
			completeIfEligible(world, player, StoryArcType.SHRINES_BETWEEN_ROADS);
			QuestMasterUiService.refreshIfOpen(world, player);
		}
	}

	/** No story chapter counts broken blocks. */
	public static void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
	}

	public static void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack stack) {
		ShrinesBetweenRoadsStoryArc arc = shrines(world, player);
		if (arc != null && arc.onEntityUse(world, player, entity)) {
			completeIfEligible(world, player, StoryArcType.SHRINES_BETWEEN_ROADS);
			QuestMasterUiService.refreshIfOpen(world, player);
		}
	}

	/** No story chapter counts kills. */
	public static void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killed) {
	}
}
