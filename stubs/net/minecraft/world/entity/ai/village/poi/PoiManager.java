// Stand-in for the game's points of interest of a level (net.minecraft.world.entity.ai.village.poi.PoiManager):
// kept as the level's blocks change, each with its free tickets.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.debug.DebugPoiInfo;
import net.minecraft.world.level.block.state.BlockState;

/** Empty until blocks that are points of interest are placed in the level; not saved. */
public class PoiManager {
    private static final class Record {
        private final Holder<PoiType> type;
        private int freeTickets;

        private Record(Holder<PoiType> type) {
            this.type = type;
            this.freeTickets = type.value().maxTickets();
        }
    }

    private final Map<BlockPos, Record> records = new LinkedHashMap<>();

    /** Called by the server level after a block change: drops the old point and adds the new one, if any. */
    public void blockChanged(BlockPos pos, BlockState state) {
        Optional<Holder<PoiType>> type = PoiTypes.forState(state);
        Record old = records.get(pos);
        if (old != null && type.isPresent() && old.type.equals(type.get())) return;
        records.remove(pos);
        type.ifPresent(holder -> records.put(pos.immutable(), new Record(holder)));
    }

    public DebugPoiInfo getDebugPoiInfo(BlockPos pos) {
        Record record = records.get(pos);
        return record == null ? null : new DebugPoiInfo(pos.immutable(), record.type, record.freeTickets);
    }

    /** Takes a ticket of the nearest matching point with one free, within {@code distance} of {@code center}. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate, BiPredicate<Holder<PoiType>, BlockPos> posPredicate,
            BlockPos center, int distance) {
        Optional<Map.Entry<BlockPos, Record>> found = records.entrySet().stream()
                .filter(entry -> entry.getValue().freeTickets > 0 && typePredicate.test(entry.getValue().type)
                        && entry.getKey().distSqr(center) <= (double) distance * distance
                        && posPredicate.test(entry.getValue().type, entry.getKey()))
                .min(Comparator.comparingDouble(entry -> entry.getKey().distSqr(center)));
        found.ifPresent(entry -> entry.getValue().freeTickets--);
        return found.map(Map.Entry::getKey);
    }

    /** Hands a ticket back; false when no point is there or none is taken. */
    public boolean release(BlockPos pos) {
        Record record = records.get(pos);
        if (record == null || record.freeTickets >= record.type.value().maxTickets()) return false;
        record.freeTickets++;
        return true;
    }

    /** Whether a point is sought whatever its tickets; the only way the mod asks. */
    public enum Occupancy {
        ANY
    }

    /** The nearest point of the kind within {@code distance} blocks of the position. */
    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance,
            Occupancy occupancy) {
        return records.entrySet().stream().filter(entry -> typePredicate.test(entry.getValue().type)
                        && entry.getKey().distSqr(pos) <= (double) distance * distance)
                .min(Comparator.comparingDouble(entry -> entry.getKey().distSqr(pos))).map(Map.Entry::getKey);
    }

    /** Whether a point of the kind lies within {@code distance} blocks of the position. */
    public boolean existsNear(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance) {
        return records.entrySet().stream().anyMatch(entry -> typePredicate.test(entry.getValue().type)
                && entry.getKey().distSqr(pos) <= (double) distance * distance);
    }
}
