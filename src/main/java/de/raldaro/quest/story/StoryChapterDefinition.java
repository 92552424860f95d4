package de.raldaro.quest.story;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** One chapter of a story arc: its texts, progress, acceptance and claim rules. */
public interface StoryChapterDefinition {
	Component title();

	Component offerParagraph1();

	Component offerParagraph2();

	/** The offer text; by default the two offer paragraphs. */
	default List<Component> descriptionLines() {
		return List.of(offerParagraph1(), offerParagraph2());
	}

	List<Component> progressLines(ServerLevel world, UUID player);

	/**
	 * A claim checks this, and completeIfEligible calls it after every counted event.
	 */
	boolean isComplete(ServerLevel world, ServerPlayer player);

	/** By default any player offered the chapter may accept it. */
	default boolean canAccept(ServerLevel world, ServerPlayer player) {
		return true;
	}

	/** Shown when canAccept refuses; by default the second offer paragraph. */
	default Component acceptBlockedMessage(ServerLevel world, ServerPlayer player) {
		return offerParagraph2();
	}

	/**
	 * Shown when a claim is tried before isComplete returns true.
	 */
	Component claimBlockedMessage(ServerLevel world, ServerPlayer player);

	/** Runs after the chapter became the player's active one. */
	void onAccepted(ServerLevel world, ServerPlayer player);

	/**
	 * Runs after the payout and before the progress moves on, so the chapter index still points at
	 * this chapter.
	 */
	void onClaimed(ServerLevel world, ServerPlayer player);

	/** Runs every server tick while the chapter is active; does nothing by default. */
	default void onServerTick(ServerLevel world, ServerPlayer player) {
	}

	/**
	 * Built on every claim. Its rewards are skipped when a receipt shows the chapter was already
	 * paid.
	 */
	StoryChapterCompletion buildCompletion();
}
