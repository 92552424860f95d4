/*
 * Keeps one Runtime per server, fetched through runtime(), which also refills a 64-read budget
 * whenever the game time changes. At the end of each server tick, tick() discards queued and dead
 * travelers, trims the live set back under the configured caps, and then either runs one armed
 * spawn attempt or, every 20 ticks, picks the next player in turn and may arm eight attempts. Each
 * attempt picks a point on a ring around that player and checks chunks, reads, conflicts, caps and
 * player sight lines before add() spawns it. Entity load and unload events keep the live map
 * matching the world, and other code shares the read and path budgets through takeReads,
 * takeTravelReads and takePath.
 */
package de.raldaro.ambient;

import de.raldaro.caravan.AmbientRoadAccess;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.content.story.EmptyCaravanStoryService;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.kingdom.KingdomBuildingService;
import de.raldaro.kingdom.NativeNpcPathPolicy;
import de.raldaro.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tracks and spawns ambient adventurers near players, with per-tick read and path budgets. */
public final class AmbientAdventurerService {
	private AmbientAdventurerService() {
	}

	/**
	 * Keyed weakly by server; SERVER_STOPPED also removes the entry explicitly.
	 */
	private static final Map<MinecraftServer, Runtime> RUNTIMES = new WeakHashMap<>();

	/**
	 * A recent spawn point and kind; until is the game tick after which it no longer blocks new
	 * arrivals of the same kind within 128 blocks.
	 */
	record Arrival(BlockPos position, boolean hunter, long until) {
	}

	/**
	 * live keeps insertion order, so reconcile's skip() discards the most recently admitted
	 * travelers first; regions maps a packed 128-block cell to its expiry tick, and
	 * waitingForReads is a first-in queue of NPC ids.
	 */
	static final class Runtime {
		final Map<UUID, AmbientAdventurerEntity> live = new LinkedHashMap<>();
		final Set<AmbientAdventurerEntity> retiring = new LinkedHashSet<>();
		final Map<Long, Long> regions = new LinkedHashMap<>();
		final List<Arrival> arrivals = new ArrayList<>();
		final Set<UUID> waitingForReads = new LinkedHashSet<>();
		long tick = -1L;
		long pathTick = -1L;
		long started;
		int reads;
		int playerCursor;
		int attempts;
		UUID candidatePlayer;
		boolean hunter;
		boolean cave;

		Runtime(long now) {
			started = now;
		}

		/**
		 * Called on every access, so the 64 reads are granted once per game time and later calls
		 * in the same tick draw down what is left.
		 */
		void begin(long now) {
			if (tick != now) {
				tick = now;
				reads = 64;
			}
		}
	}

	private static Runtime runtime(ServerLevel world) {
		// started is set on first access, so the 1200-tick warm-up in tick() counts from then.
		var runtime = RUNTIMES.computeIfAbsent(world.getServer(), server -> new Runtime(world.getGameTime()));
		runtime.begin(world.getGameTime());
		return runtime;
	}
	/**
	 * All or nothing: with 40 reads left, a request for 32 succeeds and leaves 8, and a second
	 * request for 32 fails and leaves the 8 untouched.
	 */
	public static boolean takeReads(ServerLevel world, int count) {
		var runtime = runtime(world);
		if (count < 0 || count > runtime.reads) {
			return false;
		}
		runtime.reads -= count;
		return true;
	}

	/**
	 * Only the queue head may draw reads; if the budget is short it stays queued and blocks later
	 * NPCs, so it gets the refilled 64 first on a later tick. Counts above 64 could never fit and
	 * are refused before queuing.
	 */
	public static boolean takeTravelReads(ServerLevel world, UUID npc, int count) {
		var runtime = runtime(world);
		if (npc == null || count <= 0 || count > 64) {
			return false;
		}
		runtime.waitingForReads.add(npc);
		if (!runtime.waitingForReads.iterator().next().equals(npc) || !takeReads(world, count)) {
			return false;
		}
		runtime.waitingForReads.remove(npc);
		return true;
	}

	public static void releaseTravelReads(ServerLevel world, UUID npc) {
		runtime(world).waitingForReads.remove(npc);
	}

	/**
	 * Grants at most one path per tick to this service, and only while the shared budget holds
	 * more than 4, leaving that reserve for others; pathTick moves only on success.
	 */
	public static boolean takePath(ServerLevel world) {
		var runtime = runtime(world);
		var shared = KingdomBuildingService.workBudget(world.getServer());
		if (runtime.pathTick == runtime.tick || shared.paths() <= 4 || !shared.takePaths(1)) {
			return false;
		}
		runtime.pathTick = runtime.tick;
		return true;
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(AmbientAdventurerService::tick);
		// A traveler already in live was admitted by add(); any other loaded traveler, such as one
		// read back from disk, must pass caps() or is discarded.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			if (!(entity instanceof AmbientAdventurerEntity traveler)) {
				return;
			}
			var runtime = runtime(world);
			if (world.dimension() != Level.OVERWORLD || !VillageQuestServerConfig.get().ambient().enabled()
					|| !runtime.live.containsKey(traveler.getUUID())
							&& !caps(world, runtime, traveler.blockPosition(), traveler.isNightrunner())) {
				traveler.discard();
				return;
			}
			runtime.live.putIfAbsent(traveler.getUUID(), traveler);
		});
		// A traveler that unloads without being removed is queued and discarded on the next tick.
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			if (!(entity instanceof AmbientAdventurerEntity traveler)) {
				return;
			}
			var runtime = RUNTIMES.get(world.getServer());
			if (runtime != null) {
				runtime.live.remove(entity.getUUID());
			}
			if (!traveler.isRemoved()) {
				runtime(world).retiring.add(traveler);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// No further tick runs for this server, so every traveler still tracked
			// is discarded right away instead of waiting for the retirement queue.
			var runtime = RUNTIMES.remove(server);
			if (runtime != null) {
				runtime.retiring.addAll(runtime.live.values());
				runtime.live.clear();
				retirePending(runtime);
			}
		});
	}

	/**
	 * Iterates a snapshot, so the set may change while travelers are discarded.
	 */
	private static void retirePending(Runtime runtime) {
		var pending = List.copyOf(runtime.retiring);
		runtime.retiring.clear();
		for (var traveler : pending) {
			if (!traveler.isRemoved()) {
				traveler.discard();
			}
		}
	}

	/**
	 * Refuses when the total or the nightrunner count is at its limit, or when any living
	 * non-spectator player within 96 blocks of the position already has two travelers within 96
	 * blocks.
	 */
	static boolean caps(ServerLevel world, Runtime runtime, BlockPos position, boolean hunter) {
		var config = VillageQuestServerConfig.get().ambient();
		if (runtime.live.size() >= config.total()
				|| hunter && runtime.live.values().stream().filter(AmbientAdventurerEntity::isNightrunner).count()
						>= config.nightrunners()) {
			return false;
		}
		for (var player : world.players()) {
			if (!player.isAlive() || player.isSpectator()
					|| player.blockPosition().distSqr(position) > 96.0 * 96.0) {
				continue;
			}
			long nearby = runtime.live.values().stream()
					.filter(traveler -> traveler.distanceToSqr(player) <= 96.0 * 96.0).count();
			if (nearby >= 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a raid or any of the three story and route services claims the position.
	 */
	public static boolean conflict(ServerLevel world, BlockPos position) {
		return world.getRaidAt(position) != null
				|| ShadowsTradeRoadEncounterService.ambientConflict(position)
				|| EmptyCaravanStoryService.ambientConflict(world, position)
				|| TradeRouteService.ambientConflict(world, position);
	}

	private static void tick(MinecraftServer server) {
		var world = server.overworld();
		var runtime = runtime(world);
		long now = runtime.tick;
		// Retirement and pruning run before reconcile and the caps so counts reflect only live
		// travelers.
		retirePending(runtime);
		// Drop travelers that were removed or died since the last tick so the caps stay accurate.
		runtime.live.values().removeIf(traveler -> traveler.isRemoved() || !traveler.isAlive());
		// Drops queued ids of travelers no longer tracked so a stale head cannot block the read
		// queue.
		runtime.waitingForReads.removeIf(npc -> !runtime.live.containsKey(npc));
		reconcile(world, runtime);
		VillageQuestServerConfig.AmbientConfig config = VillageQuestServerConfig.get().ambient();
		// Disabled config discards every traveler; their live entries are pruned by the removeIf
		// on the next tick.
		if (!config.enabled()) {
			for (var traveler : List.copyOf(runtime.live.values())) {
				traveler.discard();
			}
			runtime.attempts = 0;
			return;
		}
		runtime.arrivals.removeIf(arrival -> arrival.until() <= now);
		runtime.regions.values().removeIf(time -> time <= now);
		// No spawning in the first 1200 ticks after the runtime was created.
		if (now - runtime.started < 1200L) {
			return;
		}
		// Armed attempts run one per tick and take precedence over choosing a new player.
		if (runtime.attempts > 0) {
			spawnAttempt(world, runtime);
			return;
		}
		if (now % 20 != 0 || world.players().isEmpty()) {
			return;
		}
		List<ServerPlayer> players = world.players();
		// floorMod keeps the index in range when the cursor wraps negative or the player count
		// shrinks.
		ServerPlayer player = players.get(Math.floorMod(runtime.playerCursor++, players.size()));
		if (!player.isAlive() || player.isSpectator()) {
			return;
		}
		// Packs 128-block regions: a player at x = -1, z = 300 falls in cell (-1, 2).
		long cell = ChunkPos.pack(Math.floorDiv(player.blockPosition().getX(), 128),
				Math.floorDiv(player.blockPosition().getZ(), 128));
		if (runtime.regions.containsKey(cell) || runtime.regions.size() >= 512) {
			return;
		}
		// The cooldown is claimed before the random roll, so a failed roll also blocks the region
		// for 1200 ticks.
		runtime.regions.put(cell, now + 1200L);
		if (world.getRandom().nextInt(16) >= 3) {
			return;
		}
		// At night two in three rolls become hunters, one in eight of those cave arrivals, and
		// only one in four of the rest proceed as non-hunters; by day every roll is a non-hunter.
		boolean night = AmbientAdventurerPolicy.night(world.getOverworldClockTime());
		runtime.hunter = night && world.getRandom().nextInt(3) != 0;
		runtime.cave = runtime.hunter && world.getRandom().nextInt(8) == 0;
		if (!runtime.hunter && night && world.getRandom().nextInt(4) != 0) {
			return;
		}
		runtime.candidatePlayer = player.getUUID();
		runtime.attempts = 8;
	}

	static void reconcile(ServerLevel world, Runtime runtime) {
		VillageQuestServerConfig.AmbientConfig config = VillageQuestServerConfig.get().ambient();
		for (AmbientAdventurerEntity traveler : runtime.live.values().stream()
				.filter(AmbientAdventurerEntity::isNightrunner).skip(config.nightrunners()).toList()) {
			remove(runtime, traveler);
		}
		for (AmbientAdventurerEntity traveler : runtime.live.values().stream().skip(config.total()).toList()) {
			remove(runtime, traveler);
		}
		for (ServerPlayer player : world.players()) {
			if (!player.isAlive() || player.isSpectator()) {
				continue;
			}
			for (AmbientAdventurerEntity traveler : runtime.live.values().stream()
					.filter(candidate -> candidate.distanceToSqr(player) <= 96.0 * 96.0)
					.sorted(Comparator.comparingDouble((AmbientAdventurerEntity candidate) -> candidate.distanceToSqr(player))
							.thenComparing(Entity::getUUID))
					.skip(2).toList()) {
				remove(runtime, traveler);
			}
		}
	}

	private static void remove(Runtime runtime, AmbientAdventurerEntity traveler) {
		runtime.live.remove(traveler.getUUID());
		traveler.discard();
	}

	/**
	 * Decremented first so every call uses up one attempt, even on early return.
	 */
	private static void spawnAttempt(ServerLevel world, Runtime runtime) {
		runtime.attempts--;
		var player = world.getServer().getPlayerList().getPlayer(runtime.candidatePlayer);
		// A candidate player who left, died or changed level cancels all remaining attempts, as
		// does daybreak for a hunter batch.
		if (player == null || player.level() != world || !player.isAlive() || player.isSpectator()) {
			runtime.attempts = 0;
			return;
		}
		if (runtime.hunter && !AmbientAdventurerPolicy.night(world.getOverworldClockTime())) {
			runtime.attempts = 0;
			return;
		}
		// Ring of radius 40 up to 64 blocks around the player.
		double angle = world.getRandom().nextDouble() * Math.PI * 2.0;
		double distance = 40.0 + world.getRandom().nextDouble() * 24.0;
		var column = BlockPos.containing(player.getX() + Math.cos(angle) * distance, player.getY(),
				player.getZ() + Math.sin(angle) * distance);
		// Only try columns whose surrounding chunks are loaded and entity-ticking.
		if (!NativeNpcPathPolicy.loaded(column, 8, 24.0f, (x, z) -> {
			var position = new BlockPos(x * 16, column.getY(), z * 16);
			return world.hasChunkAt(position) && world.isPositionEntityTicking(position);
		}) || !takeReads(world, 32)) {
			return;
		}
		// The heightmap lookup is made only after 32 reads were taken.
		int surface = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				column.getX(), column.getZ());
		// Cave arrivals use the player's own level, but only a short way below the surface.
		int y = runtime.cave ? player.blockPosition().getY() : surface;
		// Cave y must lie 3 to 16 blocks below the surface and no lower than 16 below sea level:
		// with surface 70 and sea level 63, y may be 54 to 67.
		if (runtime.cave && (y < surface - 16 || y >= surface - 2 || y < world.getSeaLevel() - 16)) {
			return;
		}
		var candidate = AmbientRoadAccess.near(world, new BlockPos(column.getX(), y, column.getZ()));
		// The border check uses the block box grown by 1 sideways and 2 vertically.
		if (candidate == null || !world.getWorldBorder().isWithinBounds(new AABB(candidate).inflate(1.0, 2.0, 1.0))
				|| conflict(world, candidate) || !caps(world, runtime, candidate, runtime.hunter)) {
			return;
		}
		// Non-hunters need a road or open sky.
		if (!runtime.hunter && !AmbientRoadAccess.road(world, candidate) && !world.canSeeSky(candidate)) {
			return;
		}
		// Rejects the spot if any viewer is within 40 blocks, or within 96 blocks and facing it
		// (positive dot product, within 90 degrees of the look direction).
		for (var viewer : world.players()) {
			if (viewer.isSpectator() || !viewer.isAlive()) {
				continue;
			}
			double distanceSqr = viewer.distanceToSqr(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
			if (distanceSqr < 40.0 * 40.0) {
				return;
			}
			Vec3 toCandidate = new Vec3(candidate.getX() + 0.5 - viewer.getX(),
					candidate.getY() + 1 - viewer.getEyeY(), candidate.getZ() + 0.5 - viewer.getZ());
			if (distanceSqr < 96.0 * 96.0 && viewer.getLookAngle().dot(toCandidate.normalize()) > 0.0) {
				return;
			}
		}
		// The arrival must stay within 64 blocks of the chosen player.
		if (player.distanceToSqr(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5)
				> 64.0 * 64.0) {
			return;
		}
		// Skip positions close to a recent arrival of the same kind.
		if (runtime.arrivals.stream().anyMatch(arrival -> arrival.hunter() == runtime.hunter
				&& arrival.position().distSqr(candidate) < 128.0 * 128.0)
				|| runtime.arrivals.size() >= 256) {
			return;
		}
		var traveler = ModEntities.AMBIENT_ADVENTURER.create(world, EntitySpawnReason.EVENT);
		if (traveler == null) {
			return;
		}
		traveler.initialize(runtime.hunter, world.getRandom().nextInt(3));
		traveler.setPos(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
		// Rolled back when the body collides, crosses the border or already faces two or more
		// threats.
		if (!world.noCollision(traveler, traveler.getBoundingBox())
				|| !world.getWorldBorder().isWithinBounds(traveler.getBoundingBox())
				|| AmbientAdventurerCombat.threats(world, traveler).size() >= 2) {
			traveler.discard();
			return;
		}
		// Success ends the batch; a failed attempt leaves the rest for later ticks.
		if (add(world, runtime, traveler, candidate, runtime.hunter)) {
			runtime.attempts = 0;
		}
	}

	/**
	 * Rechecks caps, then admits the traveler before spawning; a refused spawn or an exception
	 * undoes the admission and discards it, and the exception is rethrown.
	 */
	static boolean add(ServerLevel world, Runtime runtime, AmbientAdventurerEntity traveler, BlockPos position,
			boolean hunter) {
		if (!caps(world, runtime, position, hunter)) {
			traveler.discard();
			return false;
		}
		// Tracked before spawning so the load event accepts it as already admitted.
		runtime.live.put(traveler.getUUID(), traveler);
		try {
			if (!world.addFreshEntity(traveler) || traveler.isRemoved()) {
				runtime.live.remove(traveler.getUUID());
				traveler.discard();
				return false;
			}
		} catch (RuntimeException failure) {
			runtime.live.remove(traveler.getUUID());
			traveler.discard();
			throw failure;
		}
		// Hunter arrivals block their area for 12000 ticks, others for 6000.
		runtime.arrivals.add(new Arrival(position, hunter, runtime.tick + (hunter ? 12_000L : 6_000L)));
		return true;
	}
}
