/*
 * Drives pair-habit observations for one player-managed village and voices the pending leader
 * requests they produce. observe() reads the active caravan routes and resets the clock of each
 * known contact with no direct active route. It then examines at most 32 direct partners per call,
 * sending a disconnected observation when the partner lacks demand data or a council anchor, and
 * otherwise a remote observation with both leaders' personalities and a shortage flag. A newly
 * recorded request becomes a world news item, and talk() later lets the host leader say the first
 * visible pending request privately.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.quest.WorldNewsService;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Feeds autonomy observations for a managed village and voices pending leader requests. */
final class KingdomAutonomyService {
	private KingdomAutonomyService() {
	}

	/**
	 * Example with 40 eligible partners at tick 600: 600 / 200 = 3, and 3 × 32 = 96, so offset 96
	 * % 40 = 16 selects indices 16 to 39 and then 0 to 7.
	 */
	static List<LivingKingdomsState.VillageView> observationPartners(
			List<LivingKingdomsState.VillageView> known,
			List<KingdomRouteConnections.Connection> routes, UUID host, long now) {
		Set<UUID> direct = activePartners(routes, host);
		List<LivingKingdomsState.VillageView> eligible = known.stream()
				.filter(v -> direct.contains(v.id())).toList();
		if (eligible.size() <= 32) {
			return eligible;
		}
		// Rotate through partners in windows of 32, shifting every 200 ticks.
		int offset = (int) ((Math.max(0L, now) / (20L * 10L))
				* 32L % eligible.size());
		ArrayList<LivingKingdomsState.VillageView> selected = new ArrayList<>(32);
		for (int i = 0; i < 32; i++) {
			selected.add(eligible.get((offset + i) % eligible.size()));
		}
		return List.copyOf(selected);
	}

	/**
	 * Inactive routes are skipped, and a route counts from either end, so the host may be its home
	 * or its destination.
	 */
	private static Set<UUID> activePartners(
			List<KingdomRouteConnections.Connection> routes, UUID host) {
		HashSet<UUID> direct = new HashSet<>();
		for (KingdomRouteConnections.Connection connection : routes) {
			if (!connection.active()) {
				continue;
			}
			if (connection.home().equals(host)) {
				direct.add(connection.destination());
			}
			if (connection.destination().equals(host)) {
				direct.add(connection.home());
			}
		}
		return direct;
	}

	static void observe(ServerPlayer player, UUID host, long now) {
		observe(player, host, now, KingdomRouteConnections.read(player.level().getServer()));
	}

	static void observe(ServerPlayer player, UUID host, long now,
			List<KingdomRouteConnections.Connection> routes) {
		MinecraftServer server = player.level().getServer();
		LivingKingdomsState state = LivingKingdomsState.get(server);
		// Returning early here leaves every clock untouched, so a later call may count the gap if
		// it fits in the remote limit.
		if (!state.canManageVillage(player.getUUID(), host)
				|| state.autonomy().readOnly()) {
			return;
		}
		Optional<LivingVillageNetworkState.VillageSnapshot> local =
				KingdomMarketDemandService.current(player, host);
		if (local.isEmpty()) {
			return;
		}
		Optional<KingdomPersonRegistry.View> leader = state.people().ensure(host,
				KingdomPersonRegistry.Role.LEADER, 0);
		if (leader.isEmpty()) {
			return;
		}
		List<LivingKingdomsState.VillageView> known = KingdomDiplomacyService
				.contacts(state, QuestState.get(server).getPlayerData(player.getUUID()),
						host);
		Set<UUID> direct = activePartners(routes, host);
		// Contacts without a direct active route are disconnected first, so time off the route is
		// never credited.
		for (LivingKingdomsState.VillageView other : known) {
			if (!direct.contains(other.id())) {
				state.autonomy().observe(host, other.id(), now, false, 0, 0, false);
			}
		}
		for (LivingKingdomsState.VillageView other : observationPartners(
				known, routes, host, now)) {
			boolean active = routes.stream().anyMatch(connection -> connection.active()
					&& connection.joins(host, other.id()));
			Optional<LivingVillageNetworkState.VillageSnapshot> need = active
					? KingdomMarketDemandService.current(player, other.id())
					: Optional.empty();
			// A partner without demand data or an official council anchor is disconnected rather
			// than scored.
			if (!active || need.isEmpty() || state.anchors()
					.official(other.id(), BuildingScanner.Role.COUNCIL).isEmpty()) {
				state.autonomy().observe(host, other.id(), now, false, 0, 0, false);
				continue;
			}
			Optional<KingdomPersonRegistry.View> remote = state.people().ensure(other.id(),
					KingdomPersonRegistry.Role.LEADER, 0);
			// A partner without a leader view is skipped without a disconnect, so its clock stays
			// as it was.
			if (remote.isEmpty()) {
				continue;
			}
			// There is a shortage when either village is in CRISIS or STRAINED, which makes a new
			// request SUPPLY instead of FRIENDSHIP.
			boolean shortage = need.get().condition() == VillageCondition.CRISIS
					|| need.get().condition() == VillageCondition.STRAINED
					|| local.get().condition() == VillageCondition.CRISIS
					|| local.get().condition() == VillageCondition.STRAINED;
			if (state.autonomy().observeRemote(host, other.id(), now, true,
					leader.get().personality(), remote.get().personality(), shortage)) {
				// This reads back the request that observeRemote has just stored.
				KingdomDiplomacy.Type request = state.autonomy()
						.between(host, other.id()).orElseThrow().request();
				// The news key includes host and partner, so each pair has its own initiative
				// item.
				WorldNewsService.offer(player,
						"initiative:" + host + ":" + other.id(),
						Component.translatable("message.village-quest.kingdom.initiative",
								state.village(host).orElseThrow().name(), other.name(),
								Component.translatable("screen.village-quest.building.diplomacy_type."
										+ request.ordinal())),
						true);
			}
		}
	}

	static void talk(ServerPlayer player, KingdomNpcEntity npc,
			KingdomPersonRegistry.View person) {
		// Only an awake leader the player can see will speak.
		if (person.role() != KingdomPersonRegistry.Role.LEADER || npc.isSleeping()
				|| !player.hasLineOfSight(npc)) {
			return;
		}
		LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
		PlayerQuestData data = QuestState.get(player.level().getServer())
				.getPlayerData(player.getUUID());
		// No line is spoken while the player has a crisis in any phase other than RESOLVED or
		// LAPSED.
		if (!state.canManageVillage(player.getUUID(), person.village())
				|| state.crises().current(player.getUUID())
						.filter(crisis -> crisis.phase() != KingdomCrisis.Phase.RESOLVED
								&& crisis.phase() != KingdomCrisis.Phase.LAPSED).isPresent()) {
			return;
		}
		for (LivingKingdomsState.VillageView other : KingdomDiplomacyService.contacts(
				state, data, person.village())) {
			Optional<KingdomAutonomy.View> memory = state.autonomy()
					.between(person.village(), other.id());
			if (memory.isEmpty() || memory.get().request() == null) {
				continue;
			}
			// The message key combines the leader's personality with the lower-case request name,
			// and the return means at most one line per talk.
			NpcSpeechService.privateLine(player, npc, Component.translatable(
					"message.village-quest.kingdom.initiative_voice."
							+ person.personality() + "." + memory.get().request().name()
							.toLowerCase(Locale.ROOT), other.name()));
			return;
		}
	}
}
