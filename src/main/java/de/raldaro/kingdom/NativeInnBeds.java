/*
 * Ties an innkeeper's bed lease in the kingdom bed registry to a vanilla bed and the HOME point of
 * interest at its head. observe keeps an existing lease only while the inn, its certified bed
 * station, the bed blocks and the HOME ticket still agree. Otherwise it claims one of the eight
 * certified beds nearest the NPC by taking the HOME ticket first and the registry lease second.
 * trySleep and wake act on a held lease, and cleanup finishes a releasing one. Block reads draw on
 * the shared building work budget, and most unloaded or uncertain cases return without changing
 * anything.
 */
package de.raldaro.kingdom;

import de.raldaro.entity.KingdomNpcEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.debug.DebugPoiInfo;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

public final class NativeInnBeds {
	private NativeInnBeds() {}

	/**
	 * Result of inspect: when observed is false, both states are null and callers must not read
	 * them.
	 */
	private record Pair(boolean observed, BlockState foot, BlockState head) {}

	/**
	 * True only for two non-null states of the same bed block with no fluid, FOOT and HEAD parts
	 * in that order and equal facing; positions are not compared, so callers pass the states read
	 * at foot and at foot.relative(facing).
	 */
	public static boolean complete(BlockState foot, BlockState head) {
		return foot != null && head != null && foot.getBlock() instanceof BedBlock
			&& head.getBlock() == foot.getBlock()
			&& foot.getFluidState().isEmpty() && head.getFluidState().isEmpty()
			&& foot.getValue(BedBlock.PART) == BedPart.FOOT && head.getValue(BedBlock.PART) == BedPart.HEAD
			&& foot.getValue(BedBlock.FACING) == head.getValue(BedBlock.FACING);
	}

	/** A home POI may only change inside entity-ticking chunks whose 3×3 neighborhood is loaded. */
	static boolean poiAreaLoaded(ServerLevel world, BlockPos head) {
		// The head block itself must be entity-ticking, not just loaded.
		if (!world.isPositionEntityTicking(head)) return false;
		// Arithmetic shift gives the chunk coordinate and floors negatives too, e.g. x = -1 gives
		// chunk -1 and x = 17 gives chunk 1.
		int x = head.getX() >> 4, z = head.getZ() >> 4;
		// Probes one block per neighbouring chunk, at its minimum corner, e.g. chunk -1 is probed
		// at block -16.
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
			if (!world.hasChunkAt(new BlockPos((x + dx) * 16, head.getY(), (z + dz) * 16))) return false;
		return true;
	}

	/** A private tavern bed is also one Minecraft home: only a free HOME ticket at that head may be taken. */
	static boolean takeHome(ServerLevel world, BlockPos head) {
		if (!poiAreaLoaded(world, head)) return false;
		PoiManager poi = world.getPoiManager();
		DebugPoiInfo info = poi.getDebugPoiInfo(head);
		// The free-ticket check runs first, and take is limited to distance 0 with a stored
		// position equal to head, so a HOME ticket at any other bed can never be taken here.
		return info != null && info.poiType().is(PoiTypes.HOME) && info.freeTicketCount() > 0
			&& poi.take(type -> type.is(PoiTypes.HOME), (type, stored) -> stored.equals(head),
				head, 0).filter(head::equals).isPresent();
	}

	/**
	 * Classifies one bed for a building probe, checking in order: proof is possible, civilian or
	 * founding homes, registry permission, an existing lease at foot, block occupancy, and finally
	 * the vanilla HOME ticket; the first failing check decides.
	 */
	public static NativeBuildingProbe.BedUse buildingUse(ServerLevel world, UUID inn,
			BlockPos foot, BlockPos head, BlockState state,
			Set<BlockPos> homes, boolean completeHomes) {
		LivingKingdomsState kingdoms = LivingKingdomsState.get(world.getServer());
		KingdomBedRegistry beds = kingdoms.people().beds();
		// Without a complete home list and writable registries nothing can be proven free.
		if (!completeHomes || beds.readOnly() || kingdoms.founding().readOnly())
			return use(KingdomBedRegistry.Permission.UNKNOWN, false);
		// A position in the given home set or a bed owned in the founding registry, at either
		// half, is RESERVED.
		if (homes.contains(foot) || homes.contains(head)
			|| kingdoms.founding().bedOwner(world.dimension().identifier().toString(), foot).isPresent()
			|| kingdoms.founding().bedOwner(world.dimension().identifier().toString(), head).isPresent())
			return use(KingdomBedRegistry.Permission.RESERVED, false);
		KingdomBedRegistry.Permission registry = beds.permission(
			inn, world.dimension().identifier().toString(), foot);
		// Any registry answer other than AVAILABLE, including UNKNOWN, is passed through unchanged
		// with own false.
		if (registry != KingdomBedRegistry.Permission.AVAILABLE) return use(registry, false);
		boolean own = beds.owner(world.dimension().identifier().toString(), foot).isPresent();
		// A bed already leased counts as AVAILABLE and own only while the lease records exactly
		// this foot, head, block id and facing; any mismatch makes it RESERVED.
		if (own) {
			var lease = beds.owner(world.dimension().identifier().toString(), foot).flatMap(beds::lease);
			boolean matching = lease.filter(item -> item.foot().equals(foot) && item.head().equals(head)
				&& item.block().equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
				&& item.facing() == state.getValue(BedBlock.FACING)).isPresent();
			return use(matching ? KingdomBedRegistry.Permission.AVAILABLE
				: KingdomBedRegistry.Permission.RESERVED, matching);
		}
		// Only the foot state's OCCUPIED flag is read here.
		if (state.getValue(BedBlock.OCCUPIED))
			return use(KingdomBedRegistry.Permission.RESERVED, false);
		if (!world.hasChunkAt(head) || !world.isPositionEntityTicking(head))
			return use(KingdomBedRegistry.Permission.UNKNOWN, false);
		DebugPoiInfo poi = world.getPoiManager().getDebugPoiInfo(head);
		if (poi == null || !poi.poiType().is(PoiTypes.HOME))
			return use(KingdomBedRegistry.Permission.UNKNOWN, false);
		// For an unleased bed, a HOME POI with at least one free ticket is AVAILABLE and one with
		// none is RESERVED.
		return use(poi.freeTicketCount() > 0 ? KingdomBedRegistry.Permission.AVAILABLE
			: KingdomBedRegistry.Permission.RESERVED, false);
	}

	private static NativeBuildingProbe.BedUse use(KingdomBedRegistry.Permission permission, boolean own) {
		return new NativeBuildingProbe.BedUse(permission, own);
	}

	/**
	 * True when the change at foot only toggled OCCUPIED on the same bed block and that bed is
	 * held by a non-releasing lease whose block id and facing match and whose owner is an
	 * innkeeper; before may be null, which gives false.
	 */
	public static boolean equivalentOwnOccupancy(ServerLevel world, BlockPos foot, BlockState before, BlockState after) {
		// Both states are compared with OCCUPIED forced to false, so a change in any other
		// property breaks equivalence.
		if (before == null || !(before.getBlock() instanceof BedBlock) || before.getBlock() != after.getBlock()
				|| !before.setValue(BedBlock.OCCUPIED, false).equals(after.setValue(BedBlock.OCCUPIED, false)))
			return false;
		LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
		String dimension = world.dimension().identifier().toString();
		return state.people().beds().owner(dimension, foot).flatMap(state.people().beds()::lease)
			.filter(lease -> !lease.releasing()
				&& lease.block().equals(BuiltInRegistries.BLOCK.getKey(before.getBlock()))
				&& lease.facing() == before.getValue(BedBlock.FACING)
				&& state.people().person(lease.owner()).filter(person -> person.role()
					== KingdomPersonRegistry.Role.INNKEEPER).isPresent()).isPresent();
	}

	/** Keeps or claims an innkeeper's bed lease within the block work budget. */
	public static Optional<KingdomBedRegistry.LeaseView> observe(ServerLevel world, KingdomNpcEntity npc,
			KingdomPersonRegistry.View person, long now) {
		// Only innkeepers hold inn bed leases; other roles never claim.
		if (person.role() != KingdomPersonRegistry.Role.INNKEEPER) return Optional.empty();
		LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
		KingdomBedRegistry beds = state.people().beds();
		// A read-only registry can neither keep nor claim, so nothing is returned.
		if (beds.readOnly()) return Optional.empty();
		Optional<KingdomBedRegistry.LeaseView> current = beds.lease(person.id());
		if (current.isPresent()) {
			KingdomBedRegistry.LeaseView lease = current.get();
			// A releasing lease is left to cleanup and is not offered to the NPC.
			if (lease.releasing()) return Optional.empty();
			// A lease belonging to another body or an older generation of this person is released.
			if (!lease.body().equals(npc.getUUID()) || lease.generation() != person.generation()) {
				beds.release(lease.id()); return Optional.empty();
			}
			var inn = state.anchors().official(lease.inn(), BuildingScanner.Role.INN);
			if (inn.isEmpty() || !state.anchors().mayContinue(inn.get().id(), now))
				// An inn that may not continue now does not void the existing lease.
				return Optional.empty();
			var certified = state.anchors().report(inn.get().id());
			if (certified.isEmpty()) return Optional.empty();
			// The inn's certified report must still list the lease foot as a BED station; if it no
			// longer does, the lease is released.
			if (!certified.get().stations()
				.getOrDefault(BuildingScanner.Feature.BED, Set.of())
				.contains(lease.foot())) { beds.release(lease.id()); return Optional.empty(); }
			Pair revalidated = inspect(world, lease.foot(), lease.head());
			// An unreadable bed is not proof of loss, so the lease is kept but not offered this
			// time.
			if (!revalidated.observed) return Optional.empty();
			// A bed that is incomplete or has another block id or facing is released.
			if (!matches(revalidated, lease)) { beds.release(lease.id()); return Optional.empty(); }
			KingdomBedRegistry.Permission foreignHome = foreignHome(world, lease.foot(), lease.head());
			if (foreignHome == KingdomBedRegistry.Permission.UNKNOWN) return Optional.empty();
			// A bed that is some villager's HOME cannot stay an innkeeper lease.
			if (foreignHome == KingdomBedRegistry.Permission.RESERVED) {
				beds.release(lease.id()); return Optional.empty();
			}
			if (!poiAreaLoaded(world, lease.head())) return Optional.empty();
			DebugPoiInfo poi = world.getPoiManager().getDebugPoiInfo(lease.head());
			if (poi == null || !poi.poiType().is(PoiTypes.HOME)) return Optional.empty();
			// A free ticket is taken for the lease; a HOME with no free ticket is accepted as is,
			// since foreign villager homes were already ruled out above.
			if (poi.freeTicketCount() > 0 && !takeHome(world, lease.head())) return Optional.empty();
			return current;
		}
		Optional<KingdomAnchorRegistry.AnchorView> inn = state.anchors().official(person.village(), BuildingScanner.Role.INN);
		// beginBedAttempt on the NPC is the last gate, so it is only reached once the inn exists
		// and may spawn.
		if (inn.isEmpty() || !state.anchors().maySpawn(inn.get().id(), now)
			|| !npc.beginBedAttempt(now)) return Optional.empty();
		var report = state.anchors().report(inn.get().id());
		if (report.isEmpty()) return Optional.empty();
		for (BlockPos sampledFoot : report.get().stations().getOrDefault(BuildingScanner.Feature.BED, Set.of()).stream()
			.sorted(Comparator.comparingDouble(pos -> pos.distSqr(npc.blockPosition()))).limit(8L).toList()) {
			// An unloaded chunk or an exhausted work budget ends the whole attempt rather than
			// skipping to the next bed.
			if (!world.hasChunkAt(sampledFoot) || !KingdomBuildingService.workBudget(world.getServer()).takeBlock()) return Optional.empty();
			BlockState sampledState = world.getBlockState(sampledFoot);
			if (!(sampledState.getBlock() instanceof BedBlock) || sampledState.getValue(BedBlock.PART) != BedPart.FOOT) continue;
			BlockPos sampledHead = sampledFoot.relative(sampledState.getValue(BedBlock.FACING));
			if (!world.hasChunkAt(sampledHead) || !world.isPositionEntityTicking(sampledHead)
				|| !KingdomBuildingService.workBudget(world.getServer()).takeBlock()) return Optional.empty();
			BlockState sampledHeadState = world.getBlockState(sampledHead);
			// A bed is skipped if incomplete, occupied in either half, some villager's home or its
			// HOME ticket cannot be taken; takeHome runs last so a ticket is taken only for a bed
			// that passed everything else.
			if (!complete(sampledState, sampledHeadState) || sampledState.getValue(BedBlock.OCCUPIED) || sampledHeadState.getValue(BedBlock.OCCUPIED)
				|| foreignHome(world, sampledFoot, sampledHead) != KingdomBedRegistry.Permission.AVAILABLE
				|| !takeHome(world, sampledHead)) continue;
			// orElseThrow: an innkeeper reaching this point is expected to carry an identity
			// ticket for its own UUID.
			KingdomPersonRegistry.Ticket ticket = npc.identity().ticket(npc.getUUID()).orElseThrow();
			Optional<KingdomBedRegistry.LeaseView> result = beds.claim(ticket, person.village(),
				sampledFoot, sampledState.getValue(BedBlock.FACING),
				BuiltInRegistries.BLOCK.getKey(sampledState.getBlock()), now);
			// If the registry refuses the claim, the HOME ticket taken just above is released
			// again.
			if (result.isEmpty()) world.getPoiManager().release(sampledHead);
			return result;
		}
		return Optional.empty();
	}

	public static boolean trySleep(ServerLevel world, KingdomNpcEntity npc, KingdomBedRegistry.LeaseView lease) {
		if (lease.releasing() || !lease.body().equals(npc.getUUID()) || !poiAreaLoaded(world, lease.head())) return false;
		// An NPC already asleep succeeds only if it sleeps at this lease's head and rest().sleep
		// confirms it.
		if (npc.isSleeping()) return npc.getSleepingPos().filter(lease.head()::equals).isPresent() && npc.rest().sleep(world, npc, lease.head());
		// The squared distance limit of 4 allows two blocks along one axis, e.g. offset (2,0,0)
		// gives 4 and passes, while (2,1,0) gives 5 and fails.
		if (npc.blockPosition().distSqr(lease.head()) > 4.0) return false;
		Pair seen = inspect(world, lease.foot(), lease.head());
		if (!matches(seen, lease) || seen.foot.getValue(BedBlock.OCCUPIED) || seen.head.getValue(BedBlock.OCCUPIED)
			|| foreignHome(world, lease.foot(), lease.head()) != KingdomBedRegistry.Permission.AVAILABLE
			|| otherSleeper(world, lease.head(), npc.getUUID()) != KingdomBedRegistry.Permission.AVAILABLE
			|| !KingdomBuildingService.workBudget(world.getServer()).takeBlock()) return false;
		// Navigation is stopped before sleeping.
		npc.getNavigation().stop();
		return npc.rest().sleep(world, npc, lease.head());
	}

	public static void wake(ServerLevel world, KingdomNpcEntity npc, KingdomBedRegistry.LeaseView lease) {
		// Only acts when the NPC sleeps at this lease's head.
		if (!npc.isSleeping() || npc.getSleepingPos().filter(lease.head()::equals).isEmpty()
			|| !poiAreaLoaded(world, lease.head())) return;
		Pair current = inspect(world, lease.foot(), lease.head());
		if (!current.observed) return;
		KingdomBedRegistry.Permission stranger = otherSleeper(world, lease.head(), npc.getUUID());
		// With an uncertain view of nearby sleepers the NPC stays asleep.
		if (stranger == KingdomBedRegistry.Permission.UNKNOWN) return;
		npc.rest().wake(world, npc);
		// When another entity sleeps at this head, both halves are set OCCUPIED again after this
		// NPC wakes; flag 3 updates neighbours and sends the change to clients.
		if (stranger == KingdomBedRegistry.Permission.RESERVED && complete(current.foot, current.head)) {
			world.setBlock(lease.foot(), current.foot.setValue(BedBlock.OCCUPIED, true), 3);
			world.setBlock(lease.head(), current.head.setValue(BedBlock.OCCUPIED, true), 3);
		}
	}

	/** Finishes a releasing lease: wakes its body, clears the bed and frees the HOME ticket. */
	public static void cleanup(ServerLevel world, KingdomBedRegistry.LeaseView lease) {
		if (!lease.releasing() || !lease.dimension().equals(world.dimension().identifier().toString())
			|| !poiAreaLoaded(world, lease.head())) return;
		Pair current = inspect(world, lease.foot(), lease.head());
		if (!current.observed) return;
		KingdomBedRegistry.Permission foreignHome = foreignHome(world, lease.foot(), lease.head());
		if (foreignHome == KingdomBedRegistry.Permission.UNKNOWN) return;
		KingdomBedRegistry.Permission stranger = otherSleeper(world, lease.head(), lease.body());
		if (stranger == KingdomBedRegistry.Permission.UNKNOWN) return;
		// The body is woken only if its identity ticket still names the lease owner with the same
		// generation.
		if (world.getEntity(lease.body()) instanceof KingdomNpcEntity npc && npc.identity().ticket(npc.getUUID()).filter(item -> item.person().equals(lease.owner())
			&& item.generation() == lease.generation()).isPresent()) wake(world, npc, lease);
		// OCCUPIED is cleared only on a bed that still matches the lease and has no other sleeper.
		if (matches(current, lease) && stranger == KingdomBedRegistry.Permission.AVAILABLE
			&& (current.foot.getValue(BedBlock.OCCUPIED) || current.head.getValue(BedBlock.OCCUPIED))) {
			world.setBlock(lease.foot(), current.foot.setValue(BedBlock.OCCUPIED, false), 3);
			world.setBlock(lease.head(), current.head.setValue(BedBlock.OCCUPIED, false), 3);
		}
		// Never steal the civilian home from another claimant during cleanup. If no
		// villager claims it, the taken HOME ticket is the lease's and can be freed.
		if (foreignHome != KingdomBedRegistry.Permission.RESERVED) {
			DebugPoiInfo poi = world.getPoiManager().getDebugPoiInfo(lease.head());
			// Releases only a HOME with no free ticket, the one taken for the lease.
			if (poi != null && poi.poiType().is(PoiTypes.HOME) && poi.freeTicketCount() == 0)
				world.getPoiManager().release(lease.head());
		}
		// completeRelease decides whether the building service is told that the foot changed.
		if (LivingKingdomsState.get(world.getServer()).people().beds().completeRelease(lease.id()))
			KingdomBuildingService.onBlockChanged(world, lease.foot());
	}

	private static Pair inspect(ServerLevel world, BlockPos foot, BlockPos head) {
		// Costs two blocks of the work budget; unloaded chunks, a head outside entity ticking or
		// an empty budget give an unobserved pair.
		if (!world.hasChunkAt(foot) || !world.hasChunkAt(head) || !world.isPositionEntityTicking(head)
			|| !KingdomBuildingService.workBudget(world.getServer()).takeBlocks(2)) return new Pair(false, null, null);
		return new Pair(true, world.getBlockState(foot), world.getBlockState(head));
	}

	private static boolean matches(Pair pair, KingdomBedRegistry.LeaseView lease) {
		// An unobserved pair never matches, so callers need not check observed first.
		return pair.observed && complete(pair.foot, pair.head) && pair.foot.getValue(BedBlock.FACING) == lease.facing()
			&& BuiltInRegistries.BLOCK.getKey(pair.foot.getBlock()).equals(lease.block());
	}

	private static KingdomBedRegistry.Permission foreignHome(ServerLevel world, BlockPos foot, BlockPos head) {
		// Searches living villagers within 64 blocks horizontally and 24 vertically of the head.
		List<Villager> sources = world.getEntitiesOfClass(Villager.class,
			new AABB(head).inflate(64D, 24D, 64D), v -> v.isAlive() && !v.isRemoved()).stream().limit(129).toList();
		// 128 is the most that is checked; a 129th entry means the view overflowed.
		if (sources.size() > 128) return KingdomBedRegistry.Permission.UNKNOWN;
		// RESERVED when any villager's HOME memory points, in this dimension, at the head or the
		// foot.
		return sources.stream().anyMatch(villager -> villager.getBrain().getMemory(MemoryModuleType.HOME)
			.filter(home -> home.dimension().equals(world.dimension())
				&& (home.pos().equals(head) || home.pos().equals(foot))).isPresent())
			? KingdomBedRegistry.Permission.RESERVED : KingdomBedRegistry.Permission.AVAILABLE;
	}

	private static KingdomBedRegistry.Permission otherSleeper(ServerLevel world, BlockPos head, UUID except) {
		// Searches living entities within 2 blocks of the head, excluding the given UUID.
		List<LivingEntity> sleepers = world.getEntitiesOfClass(LivingEntity.class, new AABB(head).inflate(2D),
			entity -> entity.isAlive() && !entity.getUUID().equals(except)).stream().limit(129).toList();
		// More than 128 nearby entities is treated as unknown.
		if (sleepers.size() > 128) return KingdomBedRegistry.Permission.UNKNOWN;
		return sleepers.stream()
			.anyMatch(entity -> entity.getSleepingPos().filter(head::equals).isPresent())
			? KingdomBedRegistry.Permission.RESERVED : KingdomBedRegistry.Permission.AVAILABLE;
	}
}
