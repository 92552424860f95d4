/*
 * Reads a cube of cells around an anchor through a Probe, a bounded number per call, and then
 * judges whether the space meets the needs of one building role. advance walks a flat cursor over
 * the cube, with x fastest, then z, then y. When the last cell is read it runs evaluate once, then
 * frees the cell and shelter maps. evaluate first floods the standable floor from the cell in
 * front of the anchor. It keeps only features reachable from that floor, filters tables, seats,
 * beds and market counters, and fills per-role checks into an immutable Report. Any cell that was
 * null or not loaded makes the status UNKNOWN, whatever the checks say.
 */
package de.raldaro.kingdom;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class BuildingScanner {
    private final BlockPos anchor;
    private final Direction facing;
    private final Role role;
    private final Range range;
    private final Probe probe;
    /**
     * Cells read so far, keyed by position; only evaluate and its helpers use them, and they are
     * cleared once the report exists.
     */
    private final Map<BlockPos, Cell> cells = new HashMap<>();
    /**
     * Memo for sheltered(), since the flood fill and the roof check ask about the same positions
     * many times.
     */
    private final Map<BlockPos, Boolean> shelterCache = new HashMap<>();
    private final int width;
    private final int height;
    private final int total;
    private int cursor;
    /**
     * Set as soon as any cell was missing or unloaded; it forces Status.UNKNOWN in the report.
     */
    private boolean unknown;
    private Report report;

    public BuildingScanner(BlockPos anchor, Direction facing, Role role, Range range, Probe probe) {
        if (anchor == null || facing == null || !facing.getAxis().isHorizontal() || role == null
                || range == null || probe == null) throw new IllegalArgumentException("Invalid scan");
        this.anchor = anchor.immutable();
        this.facing = facing;
        this.role = role;
        this.range = range;
        this.probe = probe;
        // Sizes of the cube: BASIC gives width 17, height 9 and total 17*17*9 = 2601 cells;
        // EXTENDED gives 25, 17 and 10625.
        width = range.horizontal * 2 + 1;
        height = range.vertical * 2 + 1;
        total = width * width * height;
    }

    public int advance(int grantedSamples) {
        if (done() || grantedSamples <= 0) return 0;
        int used = 0;
        // Each call reads at most 256 cells, even if a larger grant is given.
        int budget = Math.min(256, grantedSamples);
        while (cursor < total && used < budget) {
            int index = cursor++;
            // Decodes the cursor into an offset from the anchor. For BASIC, index 300 gives x =
            // 300%17-8 = 3, z = (300/17)%17-8 = -8 and y = 300/289-4 = -3.
            int x = index % width - range.horizontal;
            int z = index / width % width - range.horizontal;
            int y = index / (width * width) - range.vertical;
            BlockPos position = anchor.offset(x, y, z);
            Cell cell = probe.read(position);
            // A null or unloaded reading is stored as an unknown cell, so later checks treat it as
            // not loaded.
            if (cell == null || !cell.loaded) {
                cell = Cell.unknown();
                unknown = true;
            }
            cells.put(position, cell);
            used++;
        }
        // Runs only when the last cell has been read; after this done() is true and the guard at
        // the top makes later calls return 0.
        if (cursor == total) {
            report = evaluate();
            cells.clear();
            shelterCache.clear();
        }
        return used;
    }

    public boolean done() {
        return report != null;
    }

    public Optional<Report> report() {
        return Optional.ofNullable(report);
    }

    /**
     * Builds the report from the cells read. Walkable floor comes first, because every feature
     * must be approachable from it and several checks count its size.
     */
    private Report evaluate() {
        Set<BlockPos> walkable = connectedFloor();
        Map<Feature, Set<BlockPos>> stations = new EnumMap<>(Feature.class);
        for (Map.Entry<BlockPos, Cell> entry : cells.entrySet()) {
            if (!entry.getValue().loaded || !approachable(entry.getKey(), walkable)) continue;
            for (Feature feature : entry.getValue().features) {
                // A table is a TABLE_LEG with a TABLE_TOP directly above it, recorded at the leg's
                // position. A lone TABLE_TOP never counts.
                if (feature == Feature.TABLE_TOP) continue;
                if (feature == Feature.TABLE_LEG) {
                    if (cell(entry.getKey().above()).features.contains(Feature.TABLE_TOP)) {
                        stations.computeIfAbsent(Feature.TABLE, ignored -> new HashSet<>()).add(entry.getKey());
                    }
                    continue;
                }
                // Beds count only at a complete, usable foot half; see completeBed.
                if (feature == Feature.BED && !completeBed(entry.getKey(), entry.getValue())) continue;
                // A container that has a resourceRoot is recorded at that root, so cells sharing
                // one root give a single station.
                BlockPos station = feature == Feature.CONTAINER && entry.getValue().resourceRoot != null
                        ? entry.getValue().resourceRoot : entry.getKey();
                stations.computeIfAbsent(feature, ignored ->
                        new HashSet<>()).add(station);
            }
        }
        Set<BlockPos> tables = stations.getOrDefault(Feature.TABLE, Set.of());
        Set<BlockPos> seats = new HashSet<>();
        // Keeps only seats whose facing points at a table; the SEAT set is replaced by the
        // filtered one.
        for (BlockPos seat : stations.getOrDefault(Feature.SEAT, Set.of())) {
            Direction front = cell(seat).seatFacing;
            if (front != null && tables.stream().anyMatch(table -> facesTable(seat, front, table)))
                seats.add(seat);
        }
        stations.put(Feature.SEAT, seats);
        Map<Check, Boolean> checks = new EnumMap<>(Check.class);
        // ENTRY needs at least 4 standable positions reachable from the entry cell.
        checks.put(Check.ENTRY, walkable.size() >= 4);
        checks.put(Check.LIGHT, !stations.getOrDefault(Feature.LIGHT, Set.of()).isEmpty());
        // Only COUNCIL and INN get a ROOF check. It needs the entry to be sheltered and most
        // furnishings covered.
        if (indoor()) checks.put(Check.ROOF, walkable.size() >= 4 && sheltered(anchor.relative(facing))
                && coveredFurnishings(stations));
        switch (role) {
            case COUNCIL -> {
                checks.put(Check.TABLE, !tables.isEmpty());
                checks.put(Check.SEATS, seats.size() >= 2);
                checks.put(Check.BOOKS, count(stations, Feature.BOOKS) >= 1);
            }
            case INN -> {
                checks.put(Check.TABLE, !tables.isEmpty());
                checks.put(Check.SEATS, seats.size() >= 5);
                checks.put(Check.BARRELS, count(stations, Feature.BARREL) >= 2);
                checks.put(Check.KITCHEN, count(stations, Feature.KITCHEN) >= 1);
                checks.put(Check.BED, count(stations, Feature.BED) >= 1);
            }
            case MARKET -> {
                // For a market, counters and stalls count only if they serve as a service point;
                // both sets are replaced by the usable ones before the checks read them.
                for (Feature feature : List.of(Feature.COUNTER, Feature.STALL)) {
                    Set<BlockPos> usable = new HashSet<>();
                    for (BlockPos counter : stations.getOrDefault(feature, Set.of()))
                        if (marketServiceCounter(counter, walkable, stations.getOrDefault(Feature.CONTAINER, Set.of())))
                            usable.add(counter);
                    stations.put(feature, usable);
                }
                checks.put(Check.CONTAINERS, count(stations, Feature.CONTAINER) >= 1);
                // COUNTER passes with any usable stall, or with two usable counters that sit side
                // by side.
                checks.put(Check.COUNTER, !stations.getOrDefault(Feature.STALL, Set.of()).isEmpty()
                        || connectedCounter(stations.getOrDefault(Feature.COUNTER, Set.of())));
                // HANDOVER needs the cells one and two blocks in front of the anchor to be
                // walkable.
                checks.put(Check.HANDOVER, walkable.contains(anchor.relative(facing))
                        && walkable.contains(anchor.relative(facing, 2)));
            }
            case STOREHOUSE -> {
                checks.put(Check.CONTAINERS, count(stations, Feature.CONTAINER) >= 4);
                checks.put(Check.WORKSTATION, count(stations, Feature.WORKSTATION) >= 1);
                checks.put(Check.HANDOVER, walkable.contains(anchor.relative(facing))
                        && walkable.contains(anchor.relative(facing, 2)));
            }
        }
        // UNKNOWN wins over the checks; otherwise VALID needs every check that was set to be true.
        Status status = unknown ? Status.UNKNOWN
                : checks.values().stream().allMatch(Boolean::booleanValue) ? Status.VALID : Status.INVALID;
        return new Report(role, status, checks, stations, walkable);
    }

    /**
     * Breadth-first flood of standable positions, starting at the cell in front of the anchor. It
     * returns an empty set if that cell is not standable. For indoor roles with a sheltered entry,
     * the flood stays on sheltered positions.
     */
    private Set<BlockPos> connectedFloor() {
        BlockPos entry = anchor.relative(facing);
        Set<BlockPos> reached = new HashSet<>();
        if (!canStand(entry)) return reached;
        boolean followRoof = indoor() && sheltered(entry);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(entry);
        reached.add(entry);
        while (!queue.isEmpty()) {
            BlockPos base = queue.removeFirst();
            for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
                // Each of the four horizontal neighbours is tried at the same height, one up and
                // one down.
                for (int dy : new int[] { 0, 1, -1 }) {
                    BlockPos next = base.relative(direction).above(dy);
                    if (reached.contains(next) || !canStand(next) || followRoof && !sheltered(next)
                            || dy > 0 && !cell(base.above(2)).passable) continue;
                    reached.add(next);
                    queue.addLast(next);
                }
            }
        }
        return reached;
    }

    /**
     * Standable means foot and head cells passable, floor cell giving support, and all three
     * loaded. Positions outside the read cube are unknown, so they always fail.
     */
    private boolean canStand(BlockPos pos) {
        Cell foot = cell(pos);
        Cell head = cell(pos.above());
        Cell floor = cell(pos.below());
        return foot.loaded && head.loaded && floor.loaded && foot.passable && head.passable
                && floor.support;
    }

    /**
     * A position is approachable if it is a walkable stand position, or one block above one, or
     * horizontally next to either of those.
     */
    private boolean approachable(BlockPos pos, Set<BlockPos> walkable) {
        if (walkable.contains(pos) || walkable.contains(pos.below())) return true;
        for (Direction direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST))
            if (walkable.contains(pos.relative(direction))
                    || walkable.contains(pos.relative(direction).below())) return true;
        return false;
    }

    /**
     * Sheltered means standable with a roof cell at least two blocks above.
     */
    private boolean sheltered(BlockPos stand) {
        return shelterCache.computeIfAbsent(stand, pos -> canStand(pos) && roofOver(pos, 2));
    }

    private boolean roofOver(BlockPos pos, int clearance) {
        // Scans upward from pos+clearance up to the top layer of the cube, anchor y + vertical
        // range.
        for (int y = clearance; pos.getY() + y <= anchor.getY() + range.vertical; y++)
            if (cell(pos.above(y)).loaded && cell(pos.above(y)).roof) return true;
        return false;
    }

    private boolean indoor() {
        return role == Role.COUNCIL || role == Role.INN;
    }

    /**
     * Collects the entry cell and the role's furnishing stations, then needs at least three
     * quarters of them to have a roof above. With 4 points, 3 covered gives 12 >= 12 and passes,
     * while 2 covered gives 8 < 12 and fails.
     */
    private boolean coveredFurnishings(Map<Feature, Set<BlockPos>> stations) {
        HashSet<BlockPos> points = new HashSet<>();
        points.add(anchor.relative(facing));
        List<Feature> features = role == Role.COUNCIL ? List.of(Feature.TABLE, Feature.SEAT, Feature.BOOKS)
                : List.of(Feature.TABLE, Feature.SEAT, Feature.BARREL, Feature.KITCHEN, Feature.BED);
        for (Feature feature : features) points.addAll(stations.getOrDefault(feature, Set.of()));
        long covered = points.stream().filter(pos -> roofOver(pos, 1)).count();
        return covered * 4L >= points.size() * 3;
    }

    private boolean facesTable(BlockPos seat, Direction front, BlockPos table) {
        if (Math.abs(table.getY() - seat.getY()) > 1) return false;
        int dx = table.getX() - seat.getX();
        int dz = table.getZ() - seat.getZ();
        // along is the distance ahead in the seat's facing; sideways is the offset across it.
        // Facing EAST with the table at dx=2, dz=0 gives along 2 and sideways 0.
        int along = dx * front.getStepX() + dz * front.getStepZ();
        int sideways = Math.abs(dx * front.getStepZ() - dz * front.getStepX());
        // The table must be 1 to 3 blocks straight ahead, and the cells in between must be loaded
        // and passable.
        if (along < 1 || along > 3 || sideways != 0) return false;
        for (int step = 1; step < along; step++) {
            Cell between = cell(seat.relative(front, step));
            if (!between.loaded || !between.passable) return false;
        }
        return true;
    }

    /**
     * True if two distinct counters sit at the same height and are orthogonally adjacent. Every
     * pair is compared.
     */
    private static boolean connectedCounter(Set<BlockPos> positions) {
        return positions.stream().anyMatch(pos -> positions.stream().anyMatch(other ->
                !pos.equals(other) && pos.getY() == other.getY()
                        && Math.abs(pos.getX() - other.getX()) + Math.abs(pos.getZ() - other.getZ()) == 1));
    }

    /**
     * A counter serves if walkable floor lies on both opposite sides along the north-south or the
     * east-west axis. It must also have a container within horizontal Manhattan distance 3 and
     * within one block of height, not counting its own position.
     */
    private static boolean marketServiceCounter(BlockPos counter, Set<BlockPos> floor,
                                                Set<BlockPos> containers) {
        boolean serviceSides = false;
        for (Direction direction : List.of(Direction.NORTH, Direction.EAST))
            if (floor.contains(counter.relative(direction))
                    && floor.contains(counter.relative(direction.getOpposite()))) serviceSides = true;
        if (!serviceSides) return false;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            if (Math.abs(dx) + Math.abs(dz) <= 3) for (int dy = -1; dy <= 1; dy++) {
                if (!(dx == 0 && dy == 0 && dz == 0)
                        && containers.contains(counter.offset(dx, dy, dz))) return true;
            }
        return false;
    }

    private static int count(Map<Feature, Set<BlockPos>> stations, Feature feature) {
        return stations.getOrDefault(feature, Set.of()).size();
    }

    /**
     * Positions never read give an unknown cell, which is not loaded, passable or supporting.
     */
    private Cell cell(BlockPos pos) {
        return cells.getOrDefault(pos, Cell.unknown());
    }

    /**
     * Cells without bed geometry pass. For a bed, only the FOOT half counts, so each bed is
     * recorded once. The HEAD half must sit one step along the bed's facing with the same block
     * and facing. Both halves must be unoccupied, unless the foot is marked ownHeld.
     */
    private boolean completeBed(BlockPos pos, Cell foot) {
        if (foot.bed == null) return true;
        if (foot.bed.part() != BedPart.FOOT) return false;
        Cell head = cell(pos.relative(foot.bed.facing()));
        return head.loaded && head.bed != null && head.bed.part() == BedPart.HEAD
                && head.bed.block() == foot.bed.block() && head.bed.facing() == foot.bed.facing()
                && (!foot.bed.occupied && !head.bed.occupied || foot.bed.ownHeld);
    }

    public enum Role { COUNCIL, INN, MARKET, STOREHOUSE }

    public enum Status { VALID, INVALID, UNKNOWN }

    public enum Range {
        BASIC(8, 4),
        EXTENDED(12, 8);

        public final int horizontal;
        public final int vertical;

        Range(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    public enum Feature {
        TABLE, SEAT, BOOKS, BARREL, CONTAINER, KITCHEN, BED, COUNTER, WORKSTATION, LIGHT, STALL,
        TABLE_LEG, TABLE_TOP
    }

    public enum Check {
        ENTRY, LIGHT, ROOF, TABLE, SEATS, BOOKS, BARRELS, KITCHEN, BED, COUNTER, CONTAINERS,
        WORKSTATION, HANDOVER
    }

    @FunctionalInterface
    public interface Probe {
        Cell read(BlockPos position);
    }

    public record Cell(boolean loaded, boolean passable, boolean support, boolean roof, Set<Feature> features,
                       Direction seatFacing, BlockPos resourceRoot, BedGeometry bed) {
        /**
         * Copies features into an immutable set; Set.copyOf rejects a null set or null elements.
         */
        public Cell {
            features = Set.copyOf(features);
        }

        public Cell(boolean loaded, boolean passable, boolean support, boolean roof, Set<Feature> features,
                    Direction seatFacing) {
            this(loaded, passable, support, roof, features, seatFacing, null);
        }

        public Cell(boolean loaded, boolean passable, boolean support, boolean roof, Set<Feature> features,
                    Direction seatFacing, BlockPos resourceRoot) {
            this(loaded, passable, support, roof, features, seatFacing, resourceRoot, null);
        }

        public static Cell unknown() {
            return new Cell(false, false, false, false, Set.of(), null);
        }
    }

    public record BedGeometry(Block block, Direction facing, BedPart part,
                              boolean occupied, boolean ownHeld) {
    }

    public record Report(Role role, Status status, Map<Check, Boolean> checks,
                         Map<Feature, Set<BlockPos>> stations, Set<BlockPos> walkable) {
        /**
         * Freezes checks, each station set, the station map and the walkable set, so later changes
         * to the scanner's collections do not reach the report.
         */
        public Report {
            checks = Map.copyOf(checks);
            Map<Feature, Set<BlockPos>> frozen = new EnumMap<>(Feature.class);
            stations.forEach((feature, positions) -> frozen.put(feature, Set.copyOf(positions)));
            stations = Map.copyOf(frozen);
            walkable = Set.copyOf(walkable);
        }
    }
}
