/*
 * Proves that a personal reset has really reached disk before the caller goes on. persist encodes
 * the five shared saved-data documents and the player in memory. It then forces a blocking world
 * save and a player save, reads both back from storage, and hands the four snapshots to matches.
 * Any mismatch or exception marks the documents dirty again and returns false, so the caller
 * treats the reset as not durable. matches can also demand that the quest journal and the player's
 * attachment carry the same reset transaction.
 */
package de.raldaro.data;

import de.raldaro.guild.VillageGuildState;
import de.raldaro.guildtown.GuildTownSharedState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.mixin.MarketPlayerSaveInvoker;
import de.raldaro.mixin.MarketSavedDataFileInvoker;
import de.raldaro.village.LivingVillageNetworkState;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

final class PersonalResetSaveBarrier {
	/**
	 * Serves both as the attachment identifier registered by PersonalResetService and as the key
	 * under which that attachment appears in the player's fabric:attachments compound, which
	 * matches reads.
	 */
	static final String PLAYER_PROOF = "village-quest:personal_reset";

	private PersonalResetSaveBarrier() {
	}

	/**
	 * requireProof is false for the save that runs before a transaction exists in
	 * PersonalResetService.restart, and true for the barrier handed to the journal port.
	 */
	static boolean persist(ServerPlayer player, boolean requireProof) {
		MinecraftServer server = player.level().getServer();
		if (!server.isSameThread() || server.isStopped() || server.isShutdown()) {
			return false;
		}
		// Insertion order fixes the order of encoding and reading back; matches insists on exactly
		// these five types.
		LinkedHashMap<SavedDataType<?>, SavedData> documents = new LinkedHashMap<>();
		documents.put(QuestState.TYPE, QuestState.get(server));
		documents.put(VillageGuildState.TYPE, VillageGuildState.get(server));
		documents.put(GuildTownSharedState.TYPE, GuildTownSharedState.get(server));
		documents.put(LivingVillageNetworkState.TYPE, LivingVillageNetworkState.get(server));
		documents.put(LivingKingdomsState.TYPE, LivingKingdomsState.get(server));
		try {
			// A false answer returns before anything is encoded or saved, leaving the dirty flags
			// as they were.
			if (!PersonalResetItems.nativeStorageOnly(player)) {
				return false;
			}
			RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, player.registryAccess());
			LinkedHashMap<SavedDataType<?>, CompoundTag> expected = new LinkedHashMap<>();
			for (Map.Entry<SavedDataType<?>, SavedData> entry : documents.entrySet()) {
				// Encoding happens before the save, so expected reflects the state about to be
				// written; a codec error or a non-compound result throws and is caught below.
				expected.put(entry.getKey(), encode(entry.getKey(), entry.getValue(), ops));
			}
			ProblemReporter.Collector problems = new ProblemReporter.Collector();
			TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
			player.saveWithoutId(output);
			// Any problem reported while serializing the player makes the snapshot untrustworthy,
			// so the barrier fails before touching disk.
			if (!problems.isEmpty()) {
				return false;
			}
			CompoundTag expectedPlayer = output.buildResult();
			SavedDataStorage storage = server.overworld().getDataStorage();
			// Forcing every document dirty makes saveAndJoin write all five even if unchanged.
			// saveAndJoin waits for the writes, so the files are complete before they are read
			// back.
			documents.values().forEach(SavedData::setDirty);
			storage.saveAndJoin();
			MarketSavedDataFileInvoker files = (MarketSavedDataFileInvoker) storage;
			LinkedHashMap<SavedDataType<?>, CompoundTag> actual = new LinkedHashMap<>();
			for (SavedDataType<?> type : documents.keySet()) {
				// Each file is located through the mixin accessor and upgraded to the current data
				// version, and only its data compound is compared; a missing data key yields an
				// empty compound.
				actual.put(type, storage.readTagFromDisk(files.villageQuest$marketDataFile(type.id()),
								type.dataFixType(), SharedConstants.getCurrentVersion().dataVersion().version())
						.getCompoundOrEmpty("data"));
			}
			MarketPlayerSaveInvoker players = (MarketPlayerSaveInvoker) server.getPlayerList();
			players.villageQuest$saveMarketPlayer(player);
			// A player record that cannot be loaded back becomes null, which matches rejects.
			CompoundTag savedPlayer = players.villageQuest$marketPlayerStorage().load(player.nameAndId()).orElse(null);
			boolean verified = matches(player.getUUID(), expected, actual, expectedPlayer, savedPlayer,
					player.registryAccess(), requireProof);
			if (!verified) {
				// Re-marking the documents dirty makes the next regular save write them again
				// instead of skipping them.
				documents.values().forEach(SavedData::setDirty);
			}
			return verified;
		} catch (IOException | RuntimeException uncertain) {
			documents.values().forEach(SavedData::setDirty);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends SavedData> CompoundTag encode(
			SavedDataType<T> type, SavedData value, RegistryOps<Tag> ops) {
		return (CompoundTag) type.codec().encodeStart(ops, (T) value).getOrThrow();
	}

	/**
	 * Pure comparison with no server access. Inventory and EnderItems must be lists and equal in
	 * both player tags. The attachments compound must be equal in both or absent from both, since
	 * Objects.equals treats two nulls as equal.
	 */
	static boolean matches(UUID actor,
			Map<SavedDataType<?>, CompoundTag> expected, Map<SavedDataType<?>, CompoundTag> actual,
			CompoundTag player, CompoundTag savedPlayer, HolderLookup.Provider registries,
			boolean requireProof) {
		if (actor == null || expected == null || actual == null || expected.size() != 5
				|| !expected.keySet().equals(Set.of(QuestState.TYPE, VillageGuildState.TYPE,
						GuildTownSharedState.TYPE, LivingVillageNetworkState.TYPE,
						LivingKingdomsState.TYPE))
				|| !expected.equals(actual) || player == null || savedPlayer == null) {
			return false;
		}
		for (String key : List.of("Inventory", "EnderItems")) {
			if (!(player.get(key) instanceof ListTag)
					|| !player.get(key).equals(savedPlayer.get(key))) {
				return false;
			}
		}
		Tag attachments = player.get("fabric:attachments");
		if (!Objects.equals(attachments, savedPlayer.get("fabric:attachments"))) {
			return false;
		}
		if (!requireProof) {
			return true;
		}
		// The journal entry is keyed by the actor's UUID string inside the encoded quest state; a
		// missing key gives null, which fromNbt turns into empty and so into false.
		PersonalResetTransaction q = PersonalResetTransaction
				.fromNbt(expected.get(QuestState.TYPE).getCompoundOrEmpty("personalResetTransactions")
				.get(actor.toString()), registries)
				.orElse(null);
		PersonalResetTransaction p = PersonalResetTransaction.fromNbt(player
				.getCompoundOrEmpty("fabric:attachments").get(PLAYER_PROOF), registries)
				.orElse(null);
		// sameTransaction ignores stage and acknowledged, so a journal entry already at COMMITTED
		// still matches a proof with the same receipt written at an earlier stage.
		return q != null && q.actor().equals(actor) && q.sameTransaction(p);
	}
}
