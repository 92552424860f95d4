/*
 * Ties a home village to one player's recorded village contact and, when everything agrees, feeds
 * that village's market snapshot into the ledger as the home's need. Owner and village index come
 * from the ledger's existing source, then the saved home profile, then a search of the owner's
 * quest data. Id, dimension, anchor coordinates and type must all match before observeHomeNeed is
 * called.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.LivingVillageNetworkState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class KingdomMarketDemandService {
	private KingdomMarketDemandService() { }

	/**
	 * Runs a fresh observe first, so a snapshot is returned only when validation has just
	 * succeeded.
	 */
	static Optional<LivingVillageNetworkState.VillageSnapshot> current(ServerPlayer player, UUID home) {
		if(!observe(player,home)) return Optional.empty();
		LivingKingdomsState state=LivingKingdomsState.get(player.level().getServer());
		return state.markets().homeNeedSource(home).flatMap(source->LivingVillageNetworkState.get(player.level().getServer()).marketSnapshot(source.owner(),source.index()));
	}

	public static boolean observe(ServerPlayer player, UUID home) {
		// Kingdom and quest state are only read on the server thread; a call from elsewhere
		// returns false.
		if(player==null||!player.level().getServer().isSameThread()) return false;
		MinecraftServer server=player.level().getServer();
		return observe(LivingKingdomsState.get(server), QuestState.get(server), LivingVillageNetworkState.get(server), player.getUUID(), home);
	}

	static boolean observe(LivingKingdomsState state, QuestState quests, LivingVillageNetworkState network, UUID observer, UUID home) {
		// The cached need is invalidated before any check, so every false return leaves the home
		// without a need.
		KingdomMarketLedger markets=state.markets(); markets.invalidateHomeNeed(home); LivingKingdomsState.VillageView village=state.village(home).orElse(null);
		if(village==null||state.marketHomes().readOnly()||network.schemaVersion()!=2||!village.legacyKey().dimension().equals("minecraft:overworld")) return false;
		Optional<KingdomMarketLedger.HomeNeedSource> existing=markets.homeNeedSource(home); Optional<KingdomMarketHomes.Profile> profile=state.marketHomes().profile(home);
		// Owner fallback order: existing source, then profile, then the founder of a CUSTOM
		// village, otherwise the observing player.
		UUID owner=existing.map(KingdomMarketLedger.HomeNeedSource::owner).orElse(profile.map(KingdomMarketHomes.Profile::owner).orElse(village.origin()==LivingKingdomsState.Origin.CUSTOM?village.founder():observer));
		PlayerQuestData data=quests.getPlayersView().get(owner); if(data==null) return false;
		int stored=existing.map(KingdomMarketLedger.HomeNeedSource::index).orElse(profile.map(KingdomMarketHomes.Profile::index).orElse(-1));
		// With no stored index, the first historical village whose canonical_id equals home is
		// used.
		if(stored<0) for(int index=0;index<VillageBondService.historicalVillageCount(data);index++) if(home.toString().equals(data.getTradeRouteString(VillageBondService.villageKey(index,"canonical_id")))) { stored=index; break; }
		VillageContactService.VillageContact contact=VillageContactService.read(data,stored);
		if(contact==null||!home.toString().equals(data.getTradeRouteString(VillageBondService.villageKey(stored,"canonical_id")))||profile.filter(value->!value.owner().equals(owner)||value.index()!=contact.villageIndex()||value.type()!=contact.type()).isPresent()||!"minecraft:overworld".equals(data.getTradeRouteString(VillageBondService.villageKey(stored,"dimension")))||contact.x()!=village.legacyKey().anchorX()||contact.z()!=village.legacyKey().anchorZ()) return false;
		Optional<LivingVillageNetworkState.VillageSnapshot> snapshot=network.marketSnapshot(owner,stored);
		// The snapshot's type must equal the contact's; otherwise the result is false.
		return snapshot.filter(value->value.type()==contact.type()).map(value->markets.observeHomeNeed(home,owner,value)).orElse(false);
	}
}
