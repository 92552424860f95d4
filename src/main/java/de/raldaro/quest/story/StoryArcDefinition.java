package de.raldaro.quest.story;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** One story arc: its title, its chapters and when a player may start it. */
public interface StoryArcDefinition {
	/**
	 * This is the registry key. Two definitions with the same type replace each other.
	 */
	StoryArcType type();

	Component title();

	/**
	 * This must equal type().chapterCount(). A claim uses this value to decide when the arc is
	 * complete.
	 */
	int chapterCount();

	/** The chapter at a zero-based index, or null outside 0..chapterCount()-1. */
	StoryChapterDefinition chapter(int index);

	/**
	 * Checked on offer and checked again on accept. A lock that appears in between still refuses
	 * the accept.
	 */
	boolean isUnlocked(ServerLevel world, UUID player);

	/** Whether the quest master lists the arc while it is still locked; by default it does not. */
	default boolean shouldShowLockedEntry(ServerLevel world, UUID player) {
		return false;
	}

	/** Text of the locked entry; only read when shouldShowLockedEntry is true. */
	default Component lockedEntryBody(ServerLevel world, UUID player) {
		return Component.empty();
	}
}
