/*
 * Encodes the quest saved data and one player in memory, forces both to disk on the server thread,
 * reads them back and compares. The quest data must match exactly. On the player side only the
 * intro proof attachment and the inventory are compared, and the quest journal and the proof must
 * describe the same transaction for this player. A failure or exception returns false and marks
 * the quest state dirty again.
 */
package de.raldaro.shrine;

import de.raldaro.data.QuestState;
import de.raldaro.mixin.MarketPlayerSaveInvoker;
import de.raldaro.mixin.MarketSavedDataFileInvoker;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

/** Saves the quest state and the player, then checks that the written data matches what was expected. */
final class VillageIntroSaveBarrier {
	/**
	 * The proof is stored under the player's "fabric:attachments"; the journal maps actor UUID
	 * strings to transactions inside the quest data.
	 */
	static final String PLAYER_PROOF = "village-quest:intro_delivery";
	static final String QUEST_JOURNAL = "villageIntroTransactions";
	private VillageIntroSaveBarrier() {}

	static boolean persist(ServerPlayer player, QuestState state) {
		MinecraftServer server = player.level().getServer();
		// Refuses to run off the server thread or while the server is stopping.
		if (!server.isSameThread() || server.isStopped() || server.isShutdown()) return false;
		try {
			ProblemReporter.Collector problems = new ProblemReporter.Collector();
			TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
			player.saveWithoutId(output);
			// A problem while encoding the player aborts before anything is written.
			if (!problems.isEmpty()) return false;
			CompoundTag expectedPlayer = output.buildResult();

			CompoundTag expectedQuest = (CompoundTag) QuestState.TYPE.codec().encodeStart(
							RegistryOps.create(NbtOps.INSTANCE, player.registryAccess()), state)
					.getOrThrow();
			SavedDataStorage storage = server.overworld().getDataStorage();
			// Marked dirty so that the storage save writes the quest data before it is read back.
			state.setDirty();
			storage.saveAndJoin();
			MarketSavedDataFileInvoker files = (MarketSavedDataFileInvoker) storage;
			// The payload is read back from the file under its "data" key, using the current data
			// version.
			CompoundTag savedQuest = storage.readTagFromDisk(files.villageQuest$marketDataFile(
							QuestState.TYPE.id()), QuestState.TYPE.dataFixType(),
							SharedConstants.getCurrentVersion().dataVersion().version())
					.getCompoundOrEmpty("data");

			MarketPlayerSaveInvoker players = (MarketPlayerSaveInvoker) server.getPlayerList();
			players.villageQuest$saveMarketPlayer(player);
			// Null when no saved player is found, which makes the comparison fail.
			CompoundTag savedPlayer = players.villageQuest$marketPlayerStorage()
					.load(player.nameAndId()).orElse(null);
			boolean verified = matches(player.getUUID(), expectedQuest, expectedPlayer,
					savedQuest, savedPlayer, player.registryAccess());
			// A mismatch leaves the quest data dirty, so it is written again on a later save.
			if (!verified) state.setDirty();
			return verified;
		} catch (IOException | RuntimeException uncertain) {
			state.setDirty();
			return false;
		}
	}

	/**
	 * A pure comparison with no I/O; any null input returns false.
	 */
	static boolean matches(UUID actor, CompoundTag expectedQuest, CompoundTag expectedPlayer,
			CompoundTag savedQuest, CompoundTag savedPlayer, HolderLookup.Provider registries) {
		if (actor == null || expectedQuest == null || expectedPlayer == null
				|| savedQuest == null || savedPlayer == null) return false;
		if (!expectedQuest.equals(savedQuest)) return false;
		Optional<VillageIntroTransaction> q = VillageIntroTransaction.fromNbt(
				expectedQuest.getCompoundOrEmpty(QUEST_JOURNAL).get(actor.toString()), registries);
		Tag expectedProof = expectedPlayer.getCompoundOrEmpty("fabric:attachments")
				.get(PLAYER_PROOF);
		Optional<VillageIntroTransaction> p = VillageIntroTransaction.fromNbt(expectedProof, registries);
		// If the expected proof tag is missing, p is empty and the check stops before
		// expectedProof.equals is reached. The inventory must be a list tag equal to the saved
		// one.
		return q.isPresent() && p.isPresent() && q.get().actor().equals(actor)
				&& q.get().sameTransaction(p.get())
				&& expectedProof.equals(savedPlayer.getCompoundOrEmpty("fabric:attachments").get(PLAYER_PROOF))
				&& expectedPlayer.get("Inventory") instanceof ListTag expectedInventory
				&& expectedInventory.equals(savedPlayer.get("Inventory"));
	}
}
