/*
 * Turns one block position into a BuildingScanner.Cell that says whether a walker can stand in it,
 * stand on it or shelter under it, and which furnishing features it offers, such as seats, beds,
 * containers, tables, counters, books, cooking, workstations and light. read refuses cells in
 * unloaded chunks, then hands the block state to the static classify with an empty block getter,
 * so collision shapes are taken from the state alone and not from its neighbours. Only for the
 * foot half of a bed does read then ask the BedAccess callback and the availability predicate,
 * which can strip the BED feature, make the cell unknown, or mark the bed as held by the caller.
 */
package de.raldaro.kingdom;

import de.raldaro.content.block.MarketStallBlock;
import de.raldaro.village.BlockFootingPolicy;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeBuildingProbe implements BuildingScanner.Probe {

    /**
     * permission decides whether the bed can be offered at all; ownHeld is only looked at when the
     * permission is neither UNKNOWN nor RESERVED.
     */
    public record BedUse(KingdomBedRegistry.Permission permission, boolean ownHeld) {}

    // Reports whether a bed may be used and whether the reservation on it is
    // already held by the caller, so both cases can be told apart.
    @FunctionalInterface
    public interface BedAccess {
        /**
         * foot and head are the two halves of one bed, and state is the block state read at the
         * foot.
         */
        BedUse inspect(BlockPos foot, BlockPos head, BlockState state);
    }

    private final ServerLevel world;
    /**
     * Tested on both halves of a bed; a false for either one removes the BED feature from the
     * cell.
     */
    private final Predicate<BlockPos> availableBed;
    private final BedAccess bedPermission;

    /**
     * Every bed counts as available and, through the next constructor, as AVAILABLE and not held.
     */
    public NativeBuildingProbe(ServerLevel world) {
        this(world, p -> true);
    }

    public NativeBuildingProbe(ServerLevel world, Predicate<BlockPos> availableBed) {
        this(
                world,
                availableBed,
                (foot, head, state) -> new BedUse(KingdomBedRegistry.Permission.AVAILABLE, false)
        );
    }

    public NativeBuildingProbe(ServerLevel world, Predicate<BlockPos> availableBed,
                               BedAccess bedPermission) {
        // Null arguments fail here instead of on the first read.
        this.world = Objects.requireNonNull(world);
        this.availableBed = Objects.requireNonNull(availableBed);
        this.bedPermission = Objects.requireNonNull(bedPermission);
    }

    @Override
    public BuildingScanner.Cell read(BlockPos pos) {
        // No block state is read from a chunk that is not loaded; callers get the unknown cell
        // instead.
        if (!world.hasChunkAt(pos)) return BuildingScanner.Cell.unknown();
        BlockState state = world.getBlockState(pos);
        // The empty getter means collision shapes come from the block state alone, without the
        // blocks around it.
        BuildingScanner.Cell raw = classify(state, EmptyBlockGetter.INSTANCE, pos);
        // classify gives BED only to a bed's foot half, so head halves and all other blocks return
        // unchanged here.
        if (!raw.features().contains(BuildingScanner.Feature.BED)) return raw;

        // Reserved or unavailable beds stay in the cell but lose the BED feature;
        // an unknown permission makes the whole cell unknown.
        BlockPos head = pos.relative(state.getValue(BedBlock.FACING));
        BedUse bedUse = bedPermission.inspect(pos, head, state);
        if (bedUse.permission() == KingdomBedRegistry.Permission.UNKNOWN) {
            return BuildingScanner.Cell.unknown();
        }
        // Either half failing the availability predicate is enough; for example, a free foot next
        // to an unavailable head still loses BED.
        if (bedUse.permission() == KingdomBedRegistry.Permission.RESERVED
                || !availableBed.test(pos)
                || !availableBed.test(head)) {
            // The copy is never empty because BED is in the set, so EnumSet.copyOf has an element
            // type to work from.
            EnumSet<BuildingScanner.Feature> featuresWithoutBed = EnumSet.copyOf(raw.features());
            featuresWithoutBed.remove(BuildingScanner.Feature.BED);
            // The bed geometry is kept, so the bed's shape stays visible even though it is no
            // longer offered as a BED.
            return new BuildingScanner.Cell(
                    raw.loaded(),
                    raw.passable(),
                    raw.support(),
                    raw.roof(),
                    featuresWithoutBed,
                    raw.seatFacing(),
                    raw.resourceRoot(),
                    raw.bed()
            );
        }

        if (bedUse.ownHeld()) {
            // Own held reservation: usable, but marked so callers can tell it
            // apart from a genuinely free bed.
            return new BuildingScanner.Cell(
                    raw.loaded(),
                    raw.passable(),
                    raw.support(),
                    raw.roof(),
                    raw.features(),
                    raw.seatFacing(),
                    raw.resourceRoot(),
                    new BuildingScanner.BedGeometry(
                            raw.bed().block(),
                            raw.bed().facing(),
                            raw.bed().part(),
                            raw.bed().occupied(),
                            true
                    )
            );
        }

        // A free bed keeps the geometry from classify, whose held flag is always false.
        return raw;
    }

    /**
     * Builds a loaded cell from a block state by a fixed set of checks; blocks with fluid or on
     * the harmful list get no passability, support, roof or features, only the loaded flag.
     */
    static BuildingScanner.Cell classify(
            BlockState state, BlockGetter blocks, BlockPos pos
    ) {
        EnumSet<BuildingScanner.Feature> features = EnumSet.noneOf(
                BuildingScanner.Feature.class
        );
        // Any fluid, including a waterlogged block, clears every flag and feature below.
        boolean safeFluid = state.getFluidState().isEmpty();
        boolean harmful = state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.WITHER_ROSE);
        VoxelShape collision =
                state.getCollisionShape(blocks, pos);
        // In the expression below && binds tighter than ||, so the door test only adds passability
        // when the collision shape is not empty.
        boolean door =
                state.getBlock() instanceof DoorBlock;
        // A closed door that cannot be opened by hand (e.g. iron) counts as a wall.
        boolean passable = safeFluid
                && !harmful
                && (collision.isEmpty()
                || door
                && (state.getValue(DoorBlock.OPEN)
                || ((DoorBlock) state.getBlock())
                .type()
                .canOpenByHand()));
        // Doors and leaves never give footing; for every other block, whether the collision shape
        // supports a foot is left to BlockFootingPolicy.
        boolean support = safeFluid
                && !harmful
                && !door
                && !state.is(BlockTags.LEAVES)
                && BlockFootingPolicy.supportsFooting(
                collision
        );
        // The collision shape must be at least 0.6 blocks across on both X and Z; a shape 1.0 wide
        // on Z but only 0.5 on X is not a roof.
        boolean roof = safeFluid
                && !harmful
                && !door
                && !state.is(BlockTags.LEAVES)
                && !collision.isEmpty()
                && collision.max(Direction.Axis.X)
                - collision.min(Direction.Axis.X)
                >= 0.6D
                && collision.max(Direction.Axis.Z)
                - collision.min(Direction.Axis.Z)
                >= 0.6D;
        // These stay null unless a matching feature below sets them.
        Direction seatFacing = null;
        BlockPos resourceRoot = null;
        BuildingScanner.BedGeometry bed = null;
        if (safeFluid
                && !harmful) {
            // Only bottom-half straight stairs count as seats; corner or upside-down stairs do
            // not.
            if (state.getBlock() instanceof StairBlock
                    && state.getValue(
                    StairBlock.HALF
            )
                    == Half.BOTTOM
                    && state.getValue(
                    StairBlock.SHAPE
            )
                    == StairsShape.STRAIGHT) {
                features.add(BuildingScanner.Feature.SEAT);
                // The seat faces against the stair's FACING; a stair facing NORTH gives SOUTH.
                seatFacing =
                        state.getValue(
                                StairBlock.FACING
                        )
                                .getOpposite();
            }
            // Geometry is recorded for both halves, but BED is added only at the foot, so each bed
            // is counted once.
            if (state.getBlock() instanceof BedBlock) {
                bed = new BuildingScanner.BedGeometry(
                        state.getBlock(),
                        state.getValue(BedBlock.FACING),
                        state.getValue(BedBlock.PART),
                        state.getValue(BedBlock.OCCUPIED), false
                );
                if (bed.part()
                        == BedPart.FOOT) {
                    features.add(BuildingScanner.Feature.BED);
                }
            }
            boolean barrel = state.is(Blocks.BARREL);
            if (barrel) {
                features.add(BuildingScanner.Feature.BARREL);
            }
            if (barrel
                    || state.getBlock() instanceof ChestBlock) {
                features.add(BuildingScanner.Feature.CONTAINER);
                // The RIGHT half of a double chest points to its connected half, so both halves
                // report one root; left, single chests and barrels use their own position.
                resourceRoot =
                        state.getBlock() instanceof ChestBlock
                                && state.getValue(
                                ChestBlock.TYPE
                        )
                                == ChestType.RIGHT
                                ? pos.relative(
                                ChestBlock.getConnectedDirection(
                                        state
                                )
                        )
                                : pos;
            }
            // Any slab counts, top or bottom; a lectern counts as a table and, further down, as a
            // counter and as books.
            boolean table =
                    state.getBlock() instanceof SlabBlock
                            || state.is(
                            Blocks.CRAFTING_TABLE
                    )
                            || state.is(
                            Blocks.CARTOGRAPHY_TABLE
                    )
                            || state.is(Blocks.LECTERN);
            if (table) {
                features.add(BuildingScanner.Feature.TABLE);
            }
            if (state.is(BlockTags.WOODEN_FENCES)) {
                features.add(
                        BuildingScanner
                                .Feature
                                .TABLE_LEG
                );
            }
            // && binds tighter than ||, so only the trapdoor needs to be closed; pressure plates
            // and carpets always count.
            if (state.getBlock() instanceof BasePressurePlateBlock
                    || state.is(BlockTags.WOOL_CARPETS)
                    || state.getBlock() instanceof TrapDoorBlock
                    && !state.getValue(
                    TrapDoorBlock.OPEN
            )) {
                features.add(
                        BuildingScanner
                                .Feature
                                .TABLE_TOP
                );
            }
            if (state.getBlock() instanceof MarketStallBlock) {
                features.add(BuildingScanner.Feature.STALL);
                features.add(BuildingScanner.Feature.COUNTER);
            }
            // Adding COUNTER again for a stall that is also a table has no effect, since the set
            // holds each feature once.
            if (table
                    || barrel
                    || state.is(BlockTags.PLANKS)) {
                features.add(
                        BuildingScanner
                                .Feature
                                .COUNTER
                );
            }
            if (state.is(Blocks.BOOKSHELF)
                    || state.is(
                    Blocks.CHISELED_BOOKSHELF
            )
                    || state.is(Blocks.LECTERN)) {
                features.add(BuildingScanner.Feature.BOOKS);
            }
            // Heat blocks count both as KITCHEN and, through the check below, as WORKSTATION.
            boolean heat =
                    state.is(Blocks.SMOKER)
                            || state.is(Blocks.CAULDRON)
                            || state.is(
                            Blocks.WATER_CAULDRON
                    )
                            || state.is(
                            Blocks.BREWING_STAND
                    );
            if (heat) {
                features.add(BuildingScanner.Feature.KITCHEN);
            }
            if (heat
                    || state.is(
                    Blocks.CRAFTING_TABLE
            )
                    || state.is(
                    Blocks.CARTOGRAPHY_TABLE
            )
                    || state.is(
                    Blocks.SMITHING_TABLE
            )
                    || state.is(Blocks.LOOM)
                    || state.is(
                    Blocks.FLETCHING_TABLE
            )
                    || state.is(
                    Blocks.STONECUTTER
            )
                    || state.is(Blocks.COMPOSTER)
                    || state.is(Blocks.GRINDSTONE)) {
                features.add(
                        BuildingScanner
                                .Feature
                                .WORKSTATION
                );
            }
            // Any light level above zero counts; lit campfires and fire never get here because
            // they are on the harmful list.
            if (state.getLightEmission() > 0) {
                features.add(BuildingScanner.Feature.LIGHT);
            }
        }
        // loaded is always true here, because read has already turned unloaded chunks into unknown
        // cells.
        return new BuildingScanner.Cell(
                true, passable, support, roof, features,
                seatFacing, resourceRoot, bed
        );
    }
}
