// Stand-in for the game's raids of a level (net.minecraft.world.entity.raid.Raids): raids by id; not saved.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class Raids extends SavedData {
    private final Map<Integer, Raid> raids = new LinkedHashMap<>();
    private int nextId = 1;

    public Raid get(int id) {
        return raids.get(id);
    }

    public OptionalInt getId(Raid raid) {
        for (Map.Entry<Integer, Raid> entry : raids.entrySet()) {
            if (entry.getValue() == raid) return OptionalInt.of(entry.getKey());
        }
        return OptionalInt.empty();
    }

    /** The ongoing raid within {@code distanceSquared} of the position, if any. */
    public Raid getNearbyRaid(BlockPos pos, int distanceSquared) {
        for (Raid raid : raids.values()) {
            if (raid.isActive() && raid.getCenter().distSqr(pos) < distanceSquared) return raid;
        }
        return null;
    }

    /** The raid near the centre, or a new one there; none for a spectator. */
    public Raid createOrExtendRaid(ServerPlayer player, BlockPos center) {
        if (player.isSpectator()) return null;
        Raid raid = getNearbyRaid(center, 9216);
        if (raid == null) {
            raid = new Raid(center);
            raids.put(nextId++, raid);
            setDirty();
        }
        return raid;
    }

    /** Ticks every raid; finished ones stay until the level is gone. */
    public void tick(ServerLevel level) {
        // Finished raids are never dropped here, unlike the game, which removes stopped raids
        // while ticking.
        for (Raid raid : List.copyOf(raids.values())) raid.tick(level);
    }
}
