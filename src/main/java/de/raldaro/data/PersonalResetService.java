/*
 * Drives a player's personal reset on the server thread, and the recovery that must come before
 * any further action. restart checks the player and the shared states and saves through
 * PersonalResetSaveBarrier. It then prepares a PersonalResetTransaction and runs it through
 * PersonalResetCoordinator with a journal port built by port. Two copies of the transaction are
 * kept: one in QuestState's journal, one in a persistent player attachment reached through proof.
 * recoverBeforeActions compares the two and replays the coordinator when they disagree; if that
 * cannot be confirmed, hold logs and disconnects the player and leaves both copies in place.
 */
package de.raldaro.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import de.raldaro.VillageQuest;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.content.story.EmptyCaravanStoryService;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.guild.VillageGuildState;
import de.raldaro.guildtown.GuildTownSharedState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.kingdom.MarketTransferMarker;
import de.raldaro.party.QuestPartyService;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestDropTracker;
import de.raldaro.quest.QuestHarvestTracker;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.special.FriendsQuestUiService;
import de.raldaro.quest.special.LutteCoastalQuest;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.shrine.VillageIntroRequestService;
import de.raldaro.village.LivingVillageNetworkState;

import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class PersonalResetService {
	/**
	 * Holder class, so the attachment type is registered on first use. The codec accepts any
	 * serialized form, converts it to NBT and copies it, and copyOnDeath keeps the proof across
	 * respawn.
	 */
	private static final class Attachment {
		static final AttachmentType<Tag> TYPE = AttachmentRegistry.create(
				Identifier.parse(PersonalResetSaveBarrier.PLAYER_PROOF),
				builder -> builder.persistent(Codec.PASSTHROUGH.xmap(
								value -> value.convert(NbtOps.INSTANCE).getValue().copy(),
								value -> new Dynamic<>(NbtOps.INSTANCE, value.copy())))
						.copyOnDeath());
	}

	private PersonalResetService() {}

	public static void initializeAttachment() {
		// Touching the holder class registers the attachment type.
		var ignored = Attachment.TYPE;
	}

	/**
	 * Both directions copy, so a caller can never change the stored attachment in place through a
	 * tag it read or wrote.
	 */
	private static PersonalResetJournalPort.PlayerProof proof(ServerPlayer player) {
		AttachmentTarget target = player;
		return new PersonalResetJournalPort.PlayerProof() {
			@Override
			public Tag get() {
				Tag raw = target.getAttached(Attachment.TYPE);
				return raw == null ? null : raw.copy();
			}

			@Override
			public void set(CompoundTag tag) {
				target.setAttached(Attachment.TYPE, tag.copy());
			}
		};
	}

	/**
	 * Decides from the journal alone, and null arguments block. No journal entry means actions are
	 * allowed. Otherwise actions stay blocked until the entry parses, names this actor, is
	 * acknowledged, and QuestState reports the actor unlocked.
	 */
	public static boolean blocksActions(ServerLevel world, UUID actor) {
		if (world == null || actor == null) return true;
		QuestState state = QuestState.get(world.getServer());
		Tag raw = state.personalResetTransaction(actor);
		if (raw == null) return false;
		PersonalResetTransaction tx = PersonalResetTransaction.fromNbt(raw, world.registryAccess())
				.orElse(null);
		return tx == null
				|| !tx.actor().equals(actor)
				|| !tx.acknowledged()
				|| !state.personalResetUnlocked(actor);
	}

	/**
	 * Every server check goes through the player's level, so a removed player or a stopping server
	 * fails here before any state is read.
	 */
	private static boolean onLiveServerThread(ServerPlayer player) {
		return player != null
				&& !player.isRemoved()
				&& player.level().getServer().isSameThread()
				&& !player.level().getServer().isStopped()
				&& !player.level().getServer().isShutdown();
	}

	/**
	 * Returns true when the player may act. An off-thread or removed player returns false without
	 * being held.
	 */
	public static boolean recoverBeforeActions(ServerPlayer player) {
		if (!onLiveServerThread(player)) return false;
		try {
			QuestState state = QuestState.get(player.level().getServer());
			PersonalResetJournalPort.PlayerProof proof = proof(player);
			Tag raw = state.personalResetTransaction(player.getUUID());
			// Neither copy is present, so there is nothing to recover.
			if (raw == null && proof.get() == null) return true;
			PersonalResetTransaction q = PersonalResetTransaction.fromNbt(raw, player.registryAccess())
					.orElse(null);
			PersonalResetTransaction p = PersonalResetTransaction.fromNbt(proof.get(), player.registryAccess())
					.orElse(null);
			// Fast path: both copies parse and match, are acknowledged at the same stage, and the
			// actor is unlocked. When p is null, sameTransaction returns false first, so
			// p.acknowledged() is never reached.
			if (q != null && q.actor().equals(player.getUUID()) && q.sameTransaction(p)
					&& q.acknowledged() && p.acknowledged() && q.stage() == p.stage()
					&& state.personalResetUnlocked(player.getUUID())) return true;
			// No proposed transaction is passed, so the coordinator works only from what the port
			// reads back.
			PersonalResetJournalPort port = port(state, player, proof, null);
			PersonalResetCoordinator.Result result = new PersonalResetCoordinator(port).recover();
			// Either terminal outcome counts as recovered, but only once the acknowledgement is
			// stored and QuestState confirms the journal entry now held for the actor.
			if ((result == PersonalResetCoordinator.Result.COMMITTED
					|| result == PersonalResetCoordinator.Result.CANCELLED)
					&& port.acknowledge()
					&& state.confirmPersonalResetTerminal(player.getUUID(),
							(CompoundTag) state.personalResetTransaction(player.getUUID()))) {
				return true;
			}
		} catch (RuntimeException ignored) {
		}
		// Reached on any unconfirmed recovery or caught exception; the journal and proof are kept
		// for the next attempt.
		hold(player);
		return false;
	}

	/**
	 * Only a living survival player may reset. Pending recoveries for both this service and the
	 * intro request must clear before a new reset starts.
	 */
	public static boolean restart(ServerPlayer player) {
		if (!onLiveServerThread(player) || !player.isAlive() || player.gameMode == null
				|| player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL
				|| !recoverBeforeActions(player)
				|| !VillageIntroRequestService.recoverBeforeActions(player)) return false;
		QuestState state = QuestState.get(player.level().getServer());
		PersonalResetJournalPort.PlayerProof proof = proof(player);
		try {
			PersonalResetJournalPort.Shared shared = shared(player);
			// Refused with a message when the player is the only member of a guild that still has
			// a town project.
			if (unfinishedLastGuildProject(player)) {
				player.sendSystemMessage(Component.translatable(
						"command.village-quest.personal_reset.guild_project"), false);
				return false;
			}
			// A non-writable story lane, an unready shared state or a blocking intro request
			// aborts quietly before anything changes.
			if (!state.storyLanesWritable() || !shared.ready()
					|| VillageIntroRequestService.blocksActions(player.level(), player.getUUID())) return false;
			state.getPlayerData(player.getUUID()).personalRestart();
			PersonalResetItems.plan(player);
			PersonalResetItems.normalizeTransient(player);
			// This first save runs without proof because no transaction exists yet; it writes the
			// normalized items and current state to disk before the transaction is prepared from
			// them.
			if (!PersonalResetSaveBarrier.persist(player, false)) return false;
			// A fresh random receipt identifies this attempt. If prepare returns empty,
			// orElseThrow throws and control lands in the catch.
			PersonalResetTransaction tx = PersonalResetTransaction.prepare(UUID.randomUUID(),
					player.getUUID(), state, PersonalResetItems.plan(player), player.registryAccess())
					.orElseThrow();
			PersonalResetJournalPort port = port(state, player, proof, tx);
			PersonalResetCoordinator.Result result = new PersonalResetCoordinator(port)
					.execute(tx.receipt());
			// Unlike recovery, only COMMITTED counts as success here; a CANCELLED result falls
			// through to hold.
			if (result == PersonalResetCoordinator.Result.COMMITTED
					&& port.acknowledge()
					&& state.confirmPersonalResetTerminal(player.getUUID(),
							(CompoundTag) state.personalResetTransaction(player.getUUID()))) {
				QuestTrackerService.closeTracker(player);
				QuestBookHelper.refreshQuestBook(player.level(), player);
				return true;
			}
			hold(player);
			return false;
		} catch (RuntimeException blocked) {
			// The player is held only while the journal still blocks actions, such as an entry
			// left unacknowledged; with no entry the player stays connected.
			if (blocksActions(player.level(), player.getUUID())) hold(player);
			return false;
		}
	}

	/**
	 * True only when the player's guild has exactly one member and GuildTownSharedState holds a
	 * project for that guild.
	 */
	static boolean unfinishedLastGuildProject(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		var guild = VillageGuildState.get(server).guildFor(player.getUUID()).orElse(null);
		return guild != null && guild.members().size() == 1
				&& GuildTownSharedState.get(server).project(guild.id()).isPresent();
	}

	/**
	 * The disconnect is skipped when the player has no connection; the warning is logged either
	 * way.
	 */
	private static void hold(ServerPlayer player) {
		VillageQuest.LOGGER.warn("Personal reset held for {}; journal and player proof retained",
				player.getUUID());
		if (player.connection != null) {
			player.connection.disconnect(Component.translatable(
					"message.village-quest.personal_reset.recovery_held"));
		}
	}

	/**
	 * The port receives the barrier with requireProof set, so its saves succeed only when the
	 * journal entry and the player attachment carry the same transaction.
	 */
	private static PersonalResetJournalPort port(QuestState state, ServerPlayer player,
			PersonalResetJournalPort.PlayerProof proof, PersonalResetTransaction proposed) {
		return new PersonalResetJournalPort(state, player, proof, shared(player),
				() -> PersonalResetSaveBarrier.persist(player, true), proposed);
	}

	/**
	 * Captures the server, overworld and actor once; each call fetches the saved states again, so
	 * it sees their current read-only flags.
	 */
	private static PersonalResetJournalPort.Shared shared(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		ServerLevel world = server.overworld();
		UUID actor = player.getUUID();
		return new PersonalResetJournalPort.Shared() {
			@Override
			public boolean ready() {
				LivingKingdomsState kingdoms = LivingKingdomsState.get(server);
				PlayerQuestData data = QuestState.get(server).getPlayerData(actor);
				// Ready requires no blocking guild project, every shared state writable, no
				// pending market transfers for the actor, and no wallet marker at BEFORE or AFTER.
				return !PersonalResetService.unfinishedLastGuildProject(player)
						&& !kingdoms.readOnly()
						&& !kingdoms.markets().readOnly()
						&& kingdoms.markets().pending(actor).isEmpty()
						&& !data.marketWallet().readOnly()
						&& data.marketWallet().marker().filter(m -> m.stage()
								== MarketTransferMarker.Stage.BEFORE
								|| m.stage() == MarketTransferMarker.Stage.AFTER)
								.isEmpty()
						&& !VillageGuildState.get(server).readOnly()
						&& !GuildTownSharedState.get(server).readOnly()
						&& !LivingVillageNetworkState.get(server).readOnly();
			}

			@Override
			public boolean detach() {
				// Refuses to start cleanup unless ready, then clears the actor's party, guild,
				// village ownership, caravan, story, quest UI, reward and tracker state in this
				// order.
				if (!ready()) return false;
				QuestPartyService.detachForPersonalRestart(world, actor);
				VillageGuildState.get(server).detachForPersonalRestart(actor);
				LivingVillageNetworkState.get(server).removeOwner(actor);
				TradeRouteService.handleDisconnect(actor);
				TradeRouteService.removeOwnerRuntimes(world, actor);
				ShadowsTradeRoadEncounterService.adminResetPlayer(world, actor);
				EmptyCaravanStoryService.cleanupPlayer(world, actor);
				LutteCoastalQuest.finished(world, actor);
				FriendsQuestUiService.disconnected(actor);
				QuestMasterUiService.close(player);
				VanillaRewardService.clearPersonalSession(actor);
				QuestDropTracker.clearPlayer(actor);
				QuestHarvestTracker.clearPlayer(actor);
				// Success is judged by re-checking detached, not by the results of the cleanup
				// calls.
				return detached();
			}

			@Override
			public boolean detached() {
				// This also re-checks ready, so a state that turns read-only after detach makes it
				// false.
				return ready() && QuestPartyService.personalRestartDetached(world, actor)
						&& VillageGuildState.get(server).guildFor(actor).isEmpty()
						&& VillageGuildState.get(server).invitationFor(actor).isEmpty()
						&& !LivingVillageNetworkState.get(server).hasOwner(actor);
			}
		};
	}
}
