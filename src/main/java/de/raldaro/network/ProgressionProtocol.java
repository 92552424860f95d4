/*
 * Decides whether a connected client may continue, based on the channels it has registered.
 * require asks Fabric's ServerPlayNetworking.canSend about the exact-version channel plus six
 * reputation, journal, tracker and notice channels, combining them through the compatible
 * overloads. On failure, it disconnects the player with the mismatch message only the first time
 * for each UUID. REJECTED holds those UUIDs until disconnected removes one or stopped clears them
 * all.
 */
package de.raldaro.network;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Checks that a client accepts every payload channel the mod requires. */
public final class ProgressionProtocol {
	/**
	 * A concurrent key set, so additions and removals need no outside locking.
	 */
	private static final Set<UUID> REJECTED = ConcurrentHashMap.newKeySet();

	private ProgressionProtocol() {
	}

	/** Disconnects a client lacking the required channels once; returns whether it may continue. */
	public static boolean require(ServerPlayer player) {
		if (player == null)
			return false;
		// The exact-version channel is checked first. If it is missing, && skips the other six
		// canSend calls.
		if (ServerPlayNetworking.canSend(player, ExactVersionPayload.ID) && compatible(
				ServerPlayNetworking.canSend(player, ReputationPayloads.ViewPayload.ID),
				ServerPlayNetworking.canSend(player, ReputationPayloads.InteractionPayload.ID),
				ServerPlayNetworking.canSend(player, Payloads.JournalPayload.ID),
				ServerPlayNetworking.canSend(player, Payloads.QuestTrackerPayload.ID),
				ServerPlayNetworking.canSend(player, VillageNetworkPayloads.NoticeBoardPayload.ID),
				ServerPlayNetworking.canSend(player, VillageNetworkPayloads.NoticeJourneyPayload.ID))) {
			return true;
		}
		// add returns true only for a UUID not yet recorded, so repeated failing calls disconnect
		// once. The UUID is recorded even when connection is null.
		if (REJECTED.add(player.getUUID()) && player.connection != null)
			player.connection.disconnect(ExactVersionPayload.mismatch());
		return false;
	}

	/**
	 * Pure boolean conjunction that adds the two reputation channels to the four checked by the
	 * other overload.
	 */
	public static boolean compatible(boolean reputation, boolean interaction, boolean journal,
			boolean tracker, boolean board, boolean journey) {
		return reputation && interaction && compatible(journal, tracker, board, journey);
	}

	public static boolean compatible(boolean journal, boolean tracker, boolean board, boolean journey) {
		return journal && tracker && board && journey;
	}

	public static void disconnected(UUID player) {
		REJECTED.remove(player);
	}

	public static void stopped() {
		REJECTED.clear();
	}
}
