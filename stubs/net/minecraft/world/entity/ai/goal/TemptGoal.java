// Stand-in for the game's tempt goal (net.minecraft.world.entity.ai.goal.TemptGoal): the mob follows the nearest player within 10 blocks who holds an item it wants, and stops 2.5 blocks short.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    private static final double RANGE = 10.0;
    private static final double STOP = 2.5;

    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    protected Player player;

    /** A plain mob is never scared off, so {@code canScare} is not used. */
    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
    }

    @Override
    public boolean canUse() {
        // The game also waits out a calm-down delay after stopping; this stub can start again at
        // once.
        player = null;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        for (Player candidate : level.players()) {
            if (!candidate.isSpectator() && mob.distanceToSqr(candidate) <= RANGE * RANGE
                    && (items.test(candidate.getMainHandItem()) || items.test(candidate.getOffhandItem()))
                    && (player == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(player))) {
                player = candidate;
            }
        }
        return player != null;
    }

    /** The plain goal keeps no running state to set up. */
    @Override
    public void start() {
    }

    /** Plain: a new path is asked for only once the last one is walked, since a fresh path starts where the mob stands. */
    @Override
    public void tick() {
        if (mob.distanceToSqr(player) < STOP * STOP) mob.getNavigation().stop();
        else if (mob.getNavigation().isDone()) mob.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), speedModifier);
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
    }
}
