// Stand-in for the game's raid (net.minecraft.world.entity.raid.Raid): a centre, a status and the omen level.
package net.minecraft.world.entity.raid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Plain: no waves are spawned; the raid stays ongoing until its status is changed. */
public class Raid {
    private enum Status {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }

    private final BlockPos center;
    private Status status = Status.ONGOING;
    private int raidOmenLevel;

    public Raid(BlockPos center) {
        this.center = center.immutable();
    }

    public BlockPos getCenter() {
        return center;
    }

    /** One server tick of the raid; the mod's mixin hooks its end. */
    public void tick(ServerLevel level) {
    }

    public boolean isActive() {
        return status == Status.ONGOING;
    }

    public boolean isOver() {
        return status != Status.ONGOING;
    }

    public boolean isVictory() {
        return status == Status.VICTORY;
    }

    public boolean isLoss() {
        return status == Status.LOSS;
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    public void setRaidOmenLevel(int level) {
        raidOmenLevel = level;
    }
}
