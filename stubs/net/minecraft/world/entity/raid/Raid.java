// Stand-in for the game's raid (net.minecraft.world.entity.raid.Raid): a centre, a status and the omen level.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;

/**
 * Plain: no waves are spawned; raiders given to the raid ({@link Raider#setCurrentRaid}) are its wave. Its tick
 * decides the end from them as the game's does.
 */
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
    private final Set<Raider> raiders = new HashSet<>();
    private boolean raidersCame;
    private int postRaidTicks;

    public Raid(BlockPos center) {
        this.center = center.immutable();
    }

    public BlockPos getCenter() {
        return center;
    }

    /**
     * One server tick of the raid (the mod's mixin hooks its end): stopped on peaceful; lost, or stopped before any
     * raider came, once the centre is no village; won 40 ticks after the last raider of its wave died.
     */
    public void tick(ServerLevel level) {
        // No boss bar, time limit or hero reward here, unlike the game's.
        if (status != Status.ONGOING) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            status = Status.STOPPED;
            return;
        }
        // The game's also drops raiders that are far from the centre or in another dimension.
        raiders.removeIf(raider -> !raider.isAlive() || raider.getCurrentRaid() != this);
        if (!level.isVillage(center)) {
            status = raidersCame ? Status.LOSS : Status.STOPPED;
            return;
        }
        if (raidersCame && raiders.isEmpty() && ++postRaidTicks > 40) status = Status.VICTORY;
    }

    /** A raider joins the raid's wave. */
    void join(Raider raider) {
        raiders.add(raider);
        raidersCame = true;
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
