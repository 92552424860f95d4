/*
 * Keeps kingdom NPC bodies in the world in step with the saved person and anchor records, with one
 * controller per running server driven from the end of each server tick. Each tick it cleans up
 * released bed leases, ages out anchors no player has been near, and observes up to four of the
 * remaining anchors in turn. Every 20 ticks it also works through bounded round-robin batches of
 * inns, active councils, retired meetings and online players, and refreshes which anchors are of
 * interest. Observing an anchor picks the person to handle there, then either drives that person's
 * existing body (activities, beds, dismissal) or reserves, spawns and commits a new one. Market
 * anchors go through observeMarket, which hands one trader per call back to the same observe path.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.registry.ModEntities;
import de.raldaro.util.QuestCalendar;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

final class KingdomNpcController {
	/**
	 * One controller per server object; the weak keys let a discarded server be collected, and
	 * SERVER_STOPPED also removes its entry.
	 */
	private static final Map<MinecraftServer, KingdomNpcController> RUNTIMES = new WeakHashMap<>();
	private final MinecraftServer server;
	/**
	 * Anchor id to the game time a player was last found near it. Insertion order keeps the
	 * candidate list built each tick stable, so anchorCursor cycles fairly.
	 */
	private final Map<UUID, Long> interests = new LinkedHashMap<>();
	/**
	 * Person id to the game time a player was last within 128 blocks (16384 squared) of that
	 * person's body; it is trimmed to the currently loaded people on each pass.
	 */
	private final Map<UUID, Long> lastNear = new HashMap<>();
	/**
	 * Per market anchor, the index of the next trader to observe.
	 */
	private final Map<UUID, Integer> marketCursor = new HashMap<>();
	/**
	 * The four cursors below only grow and are wrapped with floorMod at each use, so even after
	 * integer overflow they still give a valid index.
	 */
	private int playerCursor;
	private int anchorCursor;
	private int guestCursor;
	private int councilCursor;

	private KingdomNpcController(MinecraftServer server) {
		this.server = server;
	}

	/**
	 * The controller is created lazily on the first end-of-tick for a server and ticked from then
	 * on.
	 */
	static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> RUNTIMES.computeIfAbsent(server,
				KingdomNpcController::new).tick());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> RUNTIMES.remove(server));
	}

	private void tick() {
		var now = server.overworld().getGameTime();
		var state = LivingKingdomsState.get(server);
		for (var lease : state.people().beds().releasing(2)) {
			var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.parse(lease.dimension())));
			if (world != null)
				NativeInnBeds.cleanup(world, lease);
		}
		// drop anchors nobody has been near for a while
		interests.entrySet().removeIf(entry -> now < entry.getValue()
				|| now - entry.getValue() > 200);
		if (now % 20 == 0) {
			var savedAnchors = state.anchors().all();
			var inns = savedAnchors.stream()
					.filter(a -> a.role()==BuildingScanner.Role.INN).toList();
			// At most 16 inns per pass, resuming where the last pass stopped; with 3 inns the loop
			// runs 3 times and guestCursor advances by 3.
			for (int i = 0; i < Math.min(16, inns.size()); i++) {
				var inn = inns.get(Math.floorMod(guestCursor++, inns.size()));
				var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
						Identifier.parse(inn.dimension())));
				if (world != null)
					KingdomTavernGuestService.remote(state, world, inn);
			}
			var councils = savedAnchors.stream().filter(a -> a.role()==BuildingScanner.Role.COUNCIL
					&& a.phase()==BuildingOperation.Phase.ACTIVE).toList();
			// Route connections are read only when at least one active council exists.
			var savedRoutes = councils.isEmpty() ? java.util.List.<KingdomRouteConnections
					.Connection>of() : KingdomRouteConnections.read(server);
			for (int i = 0; i < Math.min(8, councils.size()); i++) {
				var council = councils.get(Math.floorMod(councilCursor++, councils.size()));
				var town = state.village(council.villageId());
				// Councils whose village is unknown or not ACTIVE in VillageLifeState are skipped.
				if (town.isEmpty()
						|| VillageLifeState.get(server).status(town.get().legacyKey())
								!=VillageLifeState.Status.ACTIVE)
					continue;
				// The first living, non-spectator online player who may manage the village drives
				// autonomy and crisis checks for it; with no such player nothing happens for that
				// council this pass.
				server.getPlayerList().getPlayers().stream()
						.filter(p -> p.isAlive() && !p.isSpectator()
								&& state.canManageVillage(p.getUUID(), council.villageId()))
						.findFirst().ifPresent(p -> {
							KingdomAutonomyService.observe(p, council.villageId(), now, savedRoutes);
							KingdomCrisisService.consider(p, council.villageId());
						});
			}
			// Each meeting retired by reconciliation has its body discarded if it is found as a
			// kingdom NPC in its village's dimension.
			for (var retired : state.diplomacy().reconcileMeetings()) {
				var town = state.village(retired.village());
				if (town.isPresent()) {
					var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
							Identifier.parse(town.get().legacyKey().dimension())));
					if (world != null && retired.body() != null
							&& world.getEntity(retired.body()) instanceof KingdomNpcEntity npc)
						npc.discard();
				}
			}
			retireUnobservedBodies(state, now);
			var players = server.getPlayerList().getPlayers();
			// Up to 8 players per pass in turn. Anchors within 128 blocks of a player (at most 8
			// per player) are restamped; an anchor not yet tracked is added only while fewer than
			// 64 are tracked.
			for (int i = 0; i < Math.min(8, players.size()); i++) {
				var player = players.get(Math.floorMod(playerCursor++, players.size()));
				KingdomCrisisService.observe(player);
				KingdomAttackService.observe(player);
				for (var anchor : state.anchors().near(player.level().dimension().identifier().toString(), player.blockPosition(), 128, 8))
					if (interests.containsKey(anchor.id()) || interests.size()<64)
						interests.put(anchor.id(), now);
			}
		}
		// Up to four interesting anchors are observed per tick in round-robin order; ids no longer
		// in the registry are skipped.
		var candidates = new java.util.ArrayList<>(interests.keySet());
		for (int i = 0; i < Math.min(4, candidates.size()); i++) {
			var anchor = state.anchors().anchor(candidates.get(Math.floorMod(anchorCursor++, candidates.size())));
			if (anchor.isPresent())
				observe(state, anchor.get(), now);
		}
	}

	/**
	 * Handles the anchor's own resident first, then the tavern guest returned for an inn, and for
	 * a council up to four visitors whose role is LEADER.
	 */
	private void observe(LivingKingdomsState state, KingdomAnchorRegistry.AnchorView anchor, long now) {
		observe(state, anchor, now, null);
		if (anchor.role()==BuildingScanner.Role.INN) {
			var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.parse(anchor.dimension())));
			if (world != null) KingdomTavernGuestService.observe(state, world, anchor, now, areaLoaded(world, anchor))
					.ifPresent(guest -> observe(state, anchor, now, guest.id()));
		}
		if (anchor.role()==BuildingScanner.Role.COUNCIL)
			for (KingdomPersonRegistry.View visitor : state.people().visitors(anchor.villageId()).stream()
					.filter(p -> p.role()==KingdomPersonRegistry.Role.LEADER).limit(4).toList())
				observe(state, anchor, now, visitor.id());
	}

	/**
	 * chosenPerson is null for the anchor's own resident. Otherwise it is a specific person, such
	 * as a trader, guest or visitor, to handle at this anchor.
	 */
	private void observe(LivingKingdomsState state, KingdomAnchorRegistry.AnchorView anchor, long now,
			UUID chosenPerson) {
		// A missing dimension or village ends the call with nothing done.
		var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
				Identifier.parse(anchor.dimension())));
		var town = state.village(anchor.villageId());
		if (world == null || town.isEmpty())
			return;
		// Maps the building role to the role of the person who works there; a market with no
		// chosen person is handed to observeMarket.
		var role = switch (anchor.role()) {
			case COUNCIL -> KingdomPersonRegistry.Role.LEADER;
			case INN -> KingdomPersonRegistry.Role.INNKEEPER;
			case STOREHOUSE -> KingdomPersonRegistry.Role.STOREKEEPER;
			case MARKET -> KingdomPersonRegistry.Role.MARKET_TRADER;
		};
		if (role==KingdomPersonRegistry.Role.MARKET_TRADER && chosenPerson==null) {
			observeMarket(state, anchor, world, now);
			return;
		}
		// The resident is created on demand; a chosen person must already exist, or the call
		// stops.
		var person = chosenPerson==null ? state.people().ensure(anchor.villageId(), role, 0)
				: state.people().person(chosenPerson);
		if (person.isEmpty())
			return;
		var view = person.get();
		// A person visiting some other village is not handled at this anchor.
		if (view.visit()!=null && !view.visit().equals(anchor.villageId()))
			return;
		boolean visiting=view.visit()!=null;
		boolean loaded = areaLoaded(world, anchor);
		boolean allowed = KingdomNpcPresencePolicy.mayAppear(role,
				VillageLifeState.get(server).status(town.get().legacyKey()), anchor.phase(),
				world.getOverworldClockTime());
		// For a guest this replaces the presence policy: only the village's currently active
		// guest, and only at an ACTIVE anchor.
		if (view.guest()>=0)
			allowed=state.tavernGuests().active(view.village())==view.guest()
					&& anchor.phase()==BuildingOperation.Phase.ACTIVE;
		// Since && binds tighter than ||, a trader is allowed when the policy allows it or during
		// evening travel at an active, not abandoned village, and in both cases only while market
		// days give an appearance place for now.
		if (role==KingdomPersonRegistry.Role.MARKET_TRADER)
			allowed=(allowed||state.marketTravel().evening(anchor.villageId(), view.id())
					&& anchor.phase()==BuildingOperation.Phase.ACTIVE
					&& VillageLifeState.get(server).status(town.get().legacyKey())
					!=VillageLifeState.Status.ABANDONED)
					&& state.marketDays().appearancePlace(anchor.villageId(), view.id(), now).isPresent();
		if (view.presence()==KingdomPersonRegistry.Presence.DEAD)
			state.people().observeActive(view.id(), now, loaded && allowed);
		if (view.body()!=null) {
			var entity = world.getEntity(view.body());
			// An existing body that is not available is reactivated first and then checked again.
			if (entity instanceof KingdomNpcEntity candidate
					&& KingdomNpcService.available(world, candidate).isEmpty())
				KingdomNpcService.reactivate(world, candidate);
			if (entity instanceof KingdomNpcEntity npc && KingdomNpcService.available(world, npc).isPresent()) {
				npc.refreshAppearance(state.people().person(view.id()).orElseThrow());
				// Guests stand still. A guest more than 8 blocks (distSqr 64) from the anchor is
				// dismissed, the guest slot is ended and the body removed, and guests never run
				// the activity code below.
				if (view.guest()>=0) {
					npc.getNavigation().stop();
					if (npc.blockPosition().distSqr(anchor.position())>64
							&& state.people().dismiss(view.id(), view.generation(), view.body())) {
						state.tavernGuests().end(view.village(), world.getOverworldClockTime());
						npc.discard();
					}
					return;
				}
				if (loaded && npc.beginActivity(now)) {
					var navigation = (KingdomNpcNavigation)npc.getNavigation();
					var report = state.anchors().report(anchor.id());
					// Navigation is certified against the anchor report only while the anchor may
					// continue; otherwise its route data is invalidated.
					if (state.anchors().mayContinue(anchor.id(), now) && report.isPresent())
						navigation.certify(report.get(), now);
					else
						navigation.invalidate();
					boolean fleeing = NativeNpcActivities.tick(world, npc, view, anchor,
							state.anchors().mayContinue(anchor.id(), now) ? report.orElse(null) : null, now);
					// floorMod keeps the time of day in 0 to DAY_TICKS even for a negative clock;
					// during the day any held bed lease wakes the NPC.
					long clock = java.lang.Math.floorMod(world.getOverworldClockTime(), QuestCalendar.DAY_TICKS);
					// night runs from 13000 to 23000
					if (clock<13000 || clock>=23000)
						state.people().beds().lease(view.id())
								.ifPresent(lease -> NativeInnBeds.wake(world, npc, lease));
					// A bed is only looked up when the NPC is not fleeing and not visiting.
					var bed = !fleeing && !visiting ? NativeInnBeds.observe(world, npc, view, now)
							: java.util.Optional.<KingdomBedRegistry.LeaseView>empty();
					if (bed.isPresent()) {
						// At night, if sleeping fails and the NPC is awake and idle, it walks at
						// speed 0.8 to an approach tile next to the bed head.
						if (clock >= 13000 && clock < 23000) {
							if (!NativeInnBeds.trySleep(world, npc, bed.get()) && !npc.isSleeping()
									&& report.isPresent() && state.anchors().maySpawn(anchor.id(), now)
									&& navigation.isDone())
								NativeNpcPathPolicy.sleepApproach(report.get().walkable(), bed.get().head(),
										npc.blockPosition()).ifPresent(target -> navigation.moveTo(
												target.getX() + 0.5, target.getY(),
												target.getZ() + 0.5, 0.8));
						} else if (!npc.isSleeping() && report.isPresent() && state.anchors().maySpawn(anchor.id(), now)
								&& navigation.isDone()) {
							// By day the target is the block one step in front of the anchor; the
							// NPC walks there only when more than 2 blocks away (distSqr above 4)
							// and the block is walkable.
							var target = anchor.position().relative(anchor.facing());
							if (npc.blockPosition().distSqr(target)>4 && report.get().walkable().contains(target))
								navigation.moveTo(target.getX()+0.5, target.getY(), target.getZ()+0.5, 0.7);
						}
					}
				}
				// A body that may no longer appear is removed only when its area is loaded, the
				// anchor is not in GRACE, a trader's market day permits dismissal, and the
				// registry accepts the pause or dismissal for this generation and body.
				if (loaded && !allowed
						&& (role!=KingdomPersonRegistry.Role.MARKET_TRADER
								|| state.marketDays().mayDismiss(anchor.villageId(), view.id(),
									world.getOverworldClockTime(), now))
						&& anchor.phase()!=BuildingOperation.Phase.GRACE
						&& (visiting ? state.people().pauseVisit(view.id(), view.generation(), view.body())
								: state.people().dismiss(view.id(), view.generation(), view.body())))
					npc.discard();
			} else
				state.people().observeAbsent(view.id(), now, loaded && entity==null
						&& world.isPositionEntityTicking(view.position()));
			// A person with a saved body never reaches the spawn code; a missing or unavailable
			// body is reported absent, with a flag set only when nothing was found at a loaded,
			// entity-ticking saved position.
			return;
		}
		// Read again because the calls above may have changed the record.
		view = state.people().person(view.id()).orElseThrow();
		// Spawning needs a loaded, allowed anchor that may spawn, and a person who is DORMANT or
		// visiting.
		if (!loaded || !allowed || view.presence()!=KingdomPersonRegistry.Presence.DORMANT && !visiting
				|| !state.anchors().maySpawn(anchor.id(), now))
			return;
		var report = state.anchors().report(anchor.id());
		if (report.isEmpty())
			return;
		int guestIndex=view.guest();
		// A trader gets only its appearance place; anyone else gets the up to 8 walkable tiles
		// nearest the anchor, limited to tavern guest places for a guest.
		var positions = role==KingdomPersonRegistry.Role.MARKET_TRADER
				? state.marketDays().appearancePlace(anchor.villageId(), view.id(), now)
						.map(place -> java.util.List.of(place.position())).orElse(java.util.List.of())
				: report.get().walkable().stream()
						.filter(pos -> guestIndex<0
								|| KingdomTavernGuestService.place(report.get(), anchor, pos))
						.sorted(java.util.Comparator.comparingDouble(pos -> pos.distSqr(anchor.position()))).limit(8)
						.toList();
		for (var position : positions) {
			// Guests skip tiles that are not guest places or hold a door; every person skips tiles
			// that fail the footing check.
			if (view.guest()>=0 && (!KingdomTavernGuestService.place(report.get(), anchor, position)
					|| world.getBlockState(position).getBlock() instanceof net.minecraft.world.level.block.DoorBlock)
					|| !safe(world, position))
				continue;
			// A tile is skipped if any living entity overlaps its block box stretched 0.8 blocks
			// up and down.
			if (!world.getEntitiesOfClass(LivingEntity.class,
					new AABB(position).inflate(0, .8, 0), LivingEntity::isAlive).isEmpty())
				continue;
			// The reservation carries the person's revision and a fresh body UUID; a refused
			// reservation ends the attempt.
			var ticket = state.people().reserve(view.id(), view.revision(), java.util.UUID.randomUUID(),
					position, now);
			if (ticket.isEmpty())
				return;
			// Each failure after a reservation aborts the ticket, so no reservation is left
			// behind. At most one spawn is attempted per call, since every path in the loop body
			// returns.
			var npc = ModEntities.KINGDOM_NPC.create(world, EntitySpawnReason.EVENT);
			if (npc==null) {
				state.people().abort(ticket.get());
				return;
			}
			npc.setUUID(ticket.get().body());
			npc.snapTo(position.getX()+.5, position.getY(), position.getZ()+.5, anchor.facing().toYRot(), 0);
			npc.bind(ticket.get(), state.people().person(view.id()).orElseThrow());
			if (!world.addFreshEntity(npc)) {
				state.people().abort(ticket.get());
				return;
			}
			// A failed commit removes the new entity again; a committed non-guest may announce its
			// arrival in the village.
			if (!state.people().commit(ticket.get())) {
				npc.discard();
				state.people().abort(ticket.get());
			} else if (view.guest()<0 && state.people().arrival(ticket.get()))
				NativeNpcActivities.say(world, npc,
						Component.translatable("message.village-quest.kingdom.arrival",
								view.name(), town.get().name()));
			return;
		}
	}

	private void observeMarket(LivingKingdomsState state, KingdomAnchorRegistry.AnchorView anchor,
			ServerLevel world, long now) {
		// Nothing happens until tavern guests report the village ready.
		if (!state.tavernGuests().ready(anchor.villageId()))
			return;
		var town = state.village(anchor.villageId()).orElseThrow();
		// The observer is the nearest player in the same level within 128 blocks of the anchor;
		// without one, the market counts as not loaded.
		var observer = server.getPlayerList().getPlayers().stream()
				.filter(p -> p.level()==world
						&& p.blockPosition().distSqr(anchor.position())<=16384)
				.min(java.util.Comparator.comparingDouble(
						p -> p.blockPosition().distSqr(anchor.position())));
		boolean loaded = observer.isPresent() && areaLoaded(world, anchor);
		var routes = KingdomRouteConnections.read(server);
		if (loaded)
			state.marketTravel().recoverLostRoutes(anchor.villageId(), (owner, id) -> {
				var data = QuestState.get(server).getPlayersView().get(owner);
				return KingdomRouteConnections.permanentlyMissing(data, id);
			});
		if (loaded) {
			// Demand is observed for this village and for every village joined to it by an active
			// route, each at most once.
			var homes = new java.util.HashSet<UUID>();
			homes.add(anchor.villageId());
			routes.stream().filter(c -> c.active() && (c.home().equals(anchor.villageId())
					|| c.destination().equals(anchor.villageId())))
					.forEach(c -> {
						homes.add(c.home());
						homes.add(c.destination());
					});
			for (var home : homes)
				KingdomMarketDemandService.observe(state, QuestState.get(server),
						LivingVillageNetworkState.get(server), observer.orElseThrow().getUUID(), home);
		}
		// Visitor state may only be written when loaded and recognition is not read-only.
		var visit = KingdomMarketVisitors.observe(state, QuestState.get(server), anchor.villageId(),
				observer.map(ServerPlayer::getUUID).orElse(null), world.getOverworldClockTime(),
				now, state.recognition().capacity(anchor.villageId()),
				loaded && !state.recognition().readOnly(),
				VillageLifeState.get(server).status(town.legacyKey())!=VillageLifeState.Status.ABANDONED,
				routes);
		for (var retired : state.marketTravel().takeRetired())
			if (retired.body()!=null && world.getEntity(retired.body()) instanceof KingdomNpcEntity npc)
				npc.discard();
		// With no current visit, each trader of the previous visit is observed while it still has
		// an appearance place; otherwise its body is dismissed once market days allow and the body
		// stands where entities tick.
		if (visit.isEmpty()) {
			state.markets().visit(anchor.villageId()).ifPresent(old -> old.traders().forEach(trader -> {
				var person = state.people().person(trader.person());
				if (state.marketDays().appearancePlace(anchor.villageId(), trader.person(), now).isPresent()) {
					observe(state, anchor, now, trader.person());
					return;
				}
				if (!state.marketDays().mayDismiss(anchor.villageId(), trader.person(),
						world.getOverworldClockTime(), now) || person.isEmpty()
						|| person.get().body()==null)
					return;
				var entity = world.getEntity(person.get().body());
				if (entity instanceof KingdomNpcEntity npc && world.isPositionEntityTicking(npc.blockPosition())
						&& (person.get().visit()!=null
							? state.people().pauseVisit(person.get().id(), person.get().generation(),
								person.get().body())
							: state.people().dismiss(person.get().id(), person.get().generation(),
								person.get().body())))
					npc.discard();
			}));
			return;
		}
		var traders = visit.get().traders();
		if (traders.isEmpty())
			return;
		// One trader per call in turn. The stored cursor is wrapped by the current size and
		// floorMod covers a list that shrank: cursor 4 with 3 traders picks index 1 and stores 2.
		int cursor = marketCursor.getOrDefault(anchor.id(), 0);
		marketCursor.put(anchor.id(), (cursor + 1) % traders.size());
		observe(state, anchor, now, traders.get(java.lang.Math.floorMod(cursor, traders.size())).person());
	}

	/**
	 * Fails on an unloaded or non-ticking position, or when the shared work budget cannot pay for
	 * the three block states read here.
	 */
	private boolean safe(ServerLevel world, BlockPos pos) {
		if (!world.hasChunkAt(pos) || !world.isPositionEntityTicking(pos))
			return false;
		var budget=KingdomBuildingService.workBudget(server);
		if (!budget.takeBlocks(3))
			return false;
		return NativeNpcFooting.safe(world.getBlockState(pos), world.getBlockState(pos.above()),
				world.getBlockState(pos.below()), pos);
	}

	/**
	 * Each loaded person with a living body is checked in order: market dismissal, a detached
	 * anchor, standing off the official anchor's walkable area, then distance from players. The
	 * first rule that retires the person discards the body.
	 */
	private void retireUnobservedBodies(LivingKingdomsState state, long now) {
		var people = state.people().loadedPeople();
		var ids = people.stream().map(KingdomPersonRegistry.View::id)
				.collect(java.util.stream.Collectors.toSet());
		// Drops timestamps of people who are no longer loaded.
		lastNear.keySet().retainAll(ids);
		for (var person : people) {
			// A visiting person is looked up in the village being visited.
			var location=person.visit()==null ? person.village() : person.visit();
			var town = state.village(location);
			if (town.isEmpty())
				continue;
			var world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
					Identifier.parse(town.get().legacyKey().dimension())));
			if (world!=null && world.getEntity(person.body()) instanceof KingdomNpcEntity npc && npc.isAlive()) {
				if (person.role()==KingdomPersonRegistry.Role.MARKET_TRADER
						&& state.marketDays().mayDismiss(location, person.id(),
							world.getOverworldClockTime(), now)
						&& world.isPositionEntityTicking(npc.blockPosition())
						&& retire(state, person)) {
					npc.discard();
					continue;
				}
				if (state.anchors().knownDetached(location, person.role().anchor)
						&& world.isPositionEntityTicking(npc.blockPosition())
						&& retire(state, person)) {
					npc.discard();
					continue;
				}
				var official = state.anchors().official(location, person.role().anchor);
				if (official.isPresent() && state.anchors().maySpawn(official.get().id(), now)
						&& !npc.isSleeping()
						&& state.anchors().report(official.get().id())
								.filter(report -> !report.walkable().contains(person.position())).isPresent()
						&& retire(state, person)) {
					npc.discard();
					continue;
				}
				// A player within 128 blocks in the same level refreshes the stamp. The first pass
				// with nobody near starts the stamp at now, so the body is sent away after 200
				// ticks without a player nearby.
				if (server.getPlayerList().getPlayers().stream()
						.anyMatch(player -> player.level()==world
								&& player.distanceToSqr(npc)<=16384)) {
					lastNear.put(person.id(), now);
					continue;
				}
				// no player nearby for long enough: send the body away
				if (now - lastNear.computeIfAbsent(person.id(), ignored -> now) >= 200
						&& (person.visit()!=null ? state.people().pauseVisit(person.id(), person.generation(),
								person.body())
								: state.people().dismiss(person.id(), person.generation(),
										person.body())))
					npc.discard();
			}
		}
	}

	/**
	 * Pauses a visit or dismisses a resident, returning whether the registry accepted it for this
	 * generation and body.
	 */
	private static boolean retire(LivingKingdomsState state, KingdomPersonRegistry.View person) {
		return person.visit()!=null
				? state.people().pauseVisit(person.id(), person.generation(), person.body())
				: state.people().dismiss(person.id(), person.generation(), person.body());
	}

	// true when every chunk within the anchor's horizontal range is loaded and the anchor itself ticks entities
	private static boolean areaLoaded(ServerLevel world, KingdomAnchorRegistry.AnchorView anchor) {
		// Chunk coordinates come from an arithmetic shift by 4, which rounds down for negative
		// values too; x 100 with radius 20 spans chunks 5 to 7.
		int radius=anchor.range().horizontal;
		var pos=anchor.position();
		for (int x=(pos.getX()-radius)>>4;x<=(pos.getX()+radius)>>4;x++)
			for (int z=(pos.getZ()-radius)>>4;z<=(pos.getZ()+radius)>>4;z++)
				if (!world.hasChunkAt(new BlockPos(x<<4,pos.getY(),z<<4)))
					return false;
		return world.isPositionEntityTicking(pos);
	}
}
