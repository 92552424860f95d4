/*
 * Collects evidence that a group of adult villagers lives in an area: it counts living adults
 * there and, for each one, checks that its HOME memory points at a whole bed it can path to, and
 * optionally a job site whose block matches its profession and that it can also reach. The public
 * observe methods build a box around an anchor or from a village's zones, plus a location filter,
 * and pass them to observeArea. That method checks that chunks are loaded, asks the blockRead
 * supplier before each block read, filters villagers by the eligible predicate, and caps
 * pathfinding calls. When any of these cuts the scan short, Evidence reports fullyLoaded as false,
 * so a partial scan can be told apart from a scan that found nothing.
 */
package de.raldaro.kingdom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public final class NativeFoundingObserver {
    /**
     * adults counts filtered adults, capped at 64; each resident holds its own bed foot;
     * pathChecks counts createPath calls, bed and job paths together.
     */
    public record Evidence(
            int adults,
            List<VillageFoundingRegistry.Resident> residents,
            boolean fullyLoaded,
            int pathChecks
    ) {
        public Evidence {
            // List.copyOf keeps later changes to the caller's list out of the record and refuses
            // null entries.
            residents = List.copyOf(residents);
        }

        /**
         * observeArea adds each bed foot only once, so the number of residents equals the number
         * of distinct beds.
         */
        public int beds() {
            return residents.size();
        }

        public boolean hasJob() {
            return residents.stream().anyMatch(r -> r.job() != null);
        }
    }

    private NativeFoundingObserver() {
    }

    /**
     * Every block read is allowed and every villager is eligible.
     */
    public static Evidence observe(
            ServerLevel world,
            BlockPos anchor,
            BuildingScanner.Range range,
            int pathBudget
    ) {
        return observe(
                world,
                anchor,
                range,
                pathBudget,
                () -> true,
                id -> true
        );
    }

    public static Evidence observe(
            ServerLevel world,
            BlockPos anchor,
            BuildingScanner.Range range,
            int pathBudget,
            BooleanSupplier blockRead,
            Predicate<UUID> eligible
    ) {
        // A pathBudget of zero is accepted, but then no bed path can be checked, so the first
        // whole bed found ends the scan as incomplete.
        if (world == null
                || anchor == null
                || range == null
                || pathBudget < 0) {
            return new Evidence(0, List.of(), false, 0);
        }
        // AABB maxima are exclusive edges, so one is added; an anchor at x=100 with horizontal 8
        // spans 92 to 109 and covers block columns 92 through 108.
        AABB area = new AABB(
                anchor.getX() - range.horizontal,
                anchor.getY() - range.vertical,
                anchor.getZ() - range.horizontal,
                anchor.getX() + range.horizontal + 1,
                anchor.getY() + range.vertical + 1,
                anchor.getZ() + range.horizontal + 1
        );
        return observeArea(
                world,
                area,
                pathBudget,
                blockRead,
                eligible,
                p -> true
        );
    }

    /**
     * A village with no zones gives empty, incomplete evidence; otherwise villagers, beds and job
     * sites must lie in at least one zone as well as in the observation box.
     */
    public static Evidence observeVillage(
            ServerLevel world,
            LivingKingdomsState state,
            UUID village,
            int pathBudget,
            BooleanSupplier blockRead,
            Predicate<UUID> eligible
    ) {
        List<LivingKingdomsState.Zone> zones =
                state.zones(village);
        if (zones.isEmpty()) {
            return new Evidence(0, List.of(), false, 0);
        }
        AABB area =
                KingdomVillageService.observationArea(
                        world,
                        null,
                        zones
                );
        return observeArea(
                world,
                area,
                pathBudget,
                blockRead,
                eligible,
                p -> zones.stream().anyMatch(z -> z.contains(p))
        );
    }

    /**
     * Positions count only when their block centre lies in the box and the location filter accepts
     * them; chunk gaps, a false from blockRead and an exhausted path budget all clear the complete
     * flag.
     */
    private static Evidence observeArea(
            ServerLevel world,
            AABB area,
            int pathBudget,
            BooleanSupplier blockRead,
            Predicate<UUID> eligible,
            Predicate<BlockPos> location
    ) {
        // One is taken off the maxima because they are exclusive, so the last block row is checked
        // too; if any chunk under the box is missing, nothing is examined.
        if (!loaded(
                world,
                BlockPos.containing(
                        area.minX,
                        area.minY,
                        area.minZ
                ),
                BlockPos.containing(
                        area.maxX - 1.0D,
                        area.maxY - 1.0D,
                        area.maxZ - 1.0D
                ),
                0
        )) {
            return new Evidence(0, List.of(), false, 0);
        }
        // The second filter adds the block-centre, location and eligibility tests; the cap of 64
        // applies after all filters.
        List<Villager> adults = world
                .getEntitiesOfClass(
                        Villager.class,
                        area,
                        villager -> villager.isAlive()
                                && !villager.isRemoved()
                                && !villager.isBaby()
                )
                .stream()
                .filter(villager -> villager.isAlive()
                        && !villager.isRemoved()
                        && !villager.isBaby()
                        && inside(area, villager.blockPosition())
                        && location.test(villager.blockPosition())
                        && eligible.test(villager.getUUID()))
                .limit(64)
                .toList();
        List<VillageFoundingRegistry.Resident> evidence =
                new ArrayList<>();
        // Two villagers sharing a bed produce only one resident, because the second finds its foot
        // already in this set.
        Set<BlockPos> beds = new HashSet<>();
        boolean complete = true;
        int paths = 0;
        // At most 12 path computations per scan; a pathBudget of 20 still gives 12.
        int budget = Math.min(12, pathBudget);
        for (Villager villager : adults) {
            GlobalPos assigned = villager
                    .getBrain()
                    .getMemory(MemoryModuleType.HOME)
                    .orElse(null);
            if (assigned == null
                    || !assigned.dimension().equals(world.dimension())
                    || !inside(area, assigned.pos())
                    || !location.test(assigned.pos())) {
                continue;
            }
            BlockPos home = assigned.pos();
            BlockPos origin = villager.blockPosition();
            // The chunks under the rectangle spanned by villager and home, widened by 8 blocks,
            // must be loaded; origin x=30 and home x=40 give x 22 to 48, chunks 1 to 3.
            if (!loaded(world, origin, home, 8)) {
                complete = false;
                continue;
            }
            // A false from blockRead ends the whole scan, while a missing chunk only skips this
            // villager.
            if (!blockRead.getAsBoolean()) {
                complete = false;
                break;
            }
            BlockState homeState = world.getBlockState(home);
            // A home that is not a bed is skipped and does not make the scan incomplete.
            if (!(homeState.getBlock() instanceof BedBlock)) {
                continue;
            }
            // The head half is stepped back against FACING so that each bed is keyed by its foot.
            BlockPos foot = homeState.getValue(BedBlock.PART)
                    == BedPart.FOOT
                    ? home
                    : home.relative(homeState
                    .getValue(BedBlock.FACING)
                    .getOpposite());
            BlockPos head = foot.relative(
                    homeState.getValue(BedBlock.FACING)
            );
            if (!inside(area, foot)
                    || !inside(area, head)
                    || !location.test(foot)
                    || !location.test(head)
                    || beds.contains(foot)) {
                continue;
            }
            if (!world.hasChunkAt(foot)
                    || !world.hasChunkAt(head)) {
                complete = false;
                continue;
            }
            if (!blockRead.getAsBoolean()) {
                complete = false;
                break;
            }
            BlockState footState = world.getBlockState(foot);
            if (!blockRead.getAsBoolean()) {
                complete = false;
                break;
            }
            BlockState headState = world.getBlockState(head);
            // Both halves must be the same bed block with matching parts and facing and no fluid;
            // otherwise the villager is skipped.
            if (!footState.is(homeState.getBlock())
                    || footState.getValue(BedBlock.PART)
                    != BedPart.FOOT
                    || !headState.is(homeState.getBlock())
                    || headState.getValue(BedBlock.PART)
                    != BedPart.HEAD
                    || footState.getValue(BedBlock.FACING)
                    != headState.getValue(BedBlock.FACING)
                    || !footState.getFluidState().isEmpty()
                    || !headState.getFluidState().isEmpty()) {
                continue;
            }
            // The budget is checked before each path, so running out ends the scan before the bed
            // is tried.
            if (paths >= budget) {
                complete = false;
                break;
            }
            paths++;
            // The path targets the HOME position as stored, which may be the head half, with zero
            // accuracy.
            Path bedPath =
                    villager.getNavigation().createPath(home, 0);
            // An unreachable bed still uses up a path check but adds no resident.
            if (bedPath == null || !bedPath.canReach()) continue;
            BlockPos job = null;
            Holder<VillagerProfession> profession =
                    villager.getVillagerData().profession();
            GlobalPos assignment = villager
                    .getBrain()
                    .getMemory(MemoryModuleType.JOB_SITE)
                    .orElse(null);
            // Job sites are only looked at for villagers with a real profession, not NONE or
            // NITWIT, and only inside the area and location.
            if (assignment != null
                    && assignment.dimension()
                    .equals(world.dimension())
                    && inside(area, assignment.pos())
                    && location.test(assignment.pos())
                    && !profession.is(VillagerProfession.NONE)
                    && !profession.is(VillagerProfession.NITWIT)) {
                if (!loaded(
                        world,
                        origin,
                        assignment.pos(),
                        8
                )) {
                    // The resident is still recorded below, without a job, but the scan is marked
                    // incomplete.
                    complete = false;
                } else {
                    if (!blockRead.getAsBoolean()) {
                        complete = false;
                        break;
                    }
                    Optional<Holder<PoiType>> poi =
                            PoiTypes.forState(
                                    world.getBlockState(
                                            assignment.pos()
                                    )
                            );
                    // The block at the job site must be a POI type that the villager's profession
                    // accepts as its job site.
                    if (poi.isPresent()
                            && profession.value()
                            .heldJobSite()
                            .test(poi.get())) {
                        // Breaking here ends the scan before this villager is added, even though
                        // its bed was reachable.
                        if (paths >= budget) {
                            complete = false;
                            break;
                        }
                        paths++;
                        // The POI type's valid range is used as the accuracy of the job path.
                        Path jobPath =
                                villager.getNavigation().createPath(
                                        assignment.pos(),
                                        poi.get()
                                                .value()
                                                .validRange()
                                );
                        if (jobPath != null
                                && jobPath.canReach()) {
                            job =
                                    assignment.pos().immutable();
                        }
                    }
                }
            }
            beds.add(foot.immutable());
            evidence.add(
                    new VillageFoundingRegistry.Resident(
                            villager.getUUID(),
                            foot,
                            job
                    )
            );
            // Once three residents are found and at least one has a job, the scan stops; complete
            // keeps its value, so this early stop can still report fully loaded.
            if (evidence.size() >= 3
                    && evidence.stream().anyMatch(r -> r.job() != null)) {
                break;
            }
        }

        // adults is the size of the filtered list, including villagers never examined after an
        // early stop.
        return new Evidence(
                adults.size(),
                evidence,
                complete,
                paths
        );
    }

    /**
     * Uses the block centre, so a block whose lower corner lies on the box's exclusive maximum is
     * outside.
     */
    private static boolean inside(AABB area, BlockPos pos) {
        return pos != null
                && area.contains(
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D
        );
    }

    /**
     * A shift right by 4 is floor division by 16, so negative coordinates map correctly: x=-1 lies
     * in chunk -1, not 0.
     */
    private static boolean loaded(
            ServerLevel world,
            BlockPos a,
            BlockPos b,
            int halo
    ) {
        for (int x = (Math.min(a.getX(), b.getX()) - halo) >> 4;
             x <= (Math.max(a.getX(), b.getX()) + halo) >> 4; x++) {
            for (int z = (Math.min(a.getZ(), b.getZ()) - halo) >> 4;
                 z <= (Math.max(a.getZ(), b.getZ()) + halo) >> 4; z++) {
                if (!world.hasChunk(x, z)) return false;
            }
        }
        return true;
    }
}
