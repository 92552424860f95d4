package de.raldaro.quest;

import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Where a player with a running quest may have caused item drops: a block being broken, a mob
 * killed, an entity used. A break start is held until the break finishes or is cancelled; finished
 * sources stay open for a moment, and the first item that appears next to one is its drop. Entries
 * are dropped on cancel, on clear, when the player is gone, and once their moment has passed.
 */
public final class QuestDropTracker {
    /** Drops appear within the tick of their source; a second is ample. */
    private static final long OPEN_TICKS = 20L;
    /** A break start that neither finished nor was cancelled is forgotten after a minute. */
    private static final long STALE_BREAK_TICKS = 20L * 60L;
    /** Items appear at most this far (squared) from the source's centre. */
    private static final double REACH_SQR = 2.5 * 2.5;

    /**
     * breaking is true while a break start is held and not yet open; since is the game time of the
     * start, or of the finish once the break is done.
     */
    private record Source(ServerLevel world, Vec3 at, long since, boolean breaking) {}

    /**
     * Keyed by player UUID. A list emptied by a claimed drop stays here until the next server tick
     * removes it.
     */
    private static final Map<UUID, List<Source>> SOURCES = new HashMap<>();

    private QuestDropTracker() {}

    public static void onBlockBreakStart(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state,
            BlockEntity blockEntity) {
        add(world, player, center(pos), true);
    }

    public static void onBlockBreakCanceled(ServerLevel world, ServerPlayer player, BlockPos pos) {
        List<Source> sources = SOURCES.get(player.getUUID());
        if (sources == null) return;
        // Sources are matched by block centre, so every held start at this block is dropped, but
        // open sources stay.
        sources.removeIf(source -> source.breaking() && source.at().equals(center(pos)));
        if (sources.isEmpty()) SOURCES.remove(player.getUUID());
    }

    /** The held break start becomes an open source from now on. */
    public static void onBlockBreakFinished(ServerLevel world, ServerPlayer player, BlockPos pos) {
        List<Source> sources = SOURCES.get(player.getUUID());
        if (sources == null) return;
        Vec3 at = center(pos);
        for (int i = 0; i < sources.size(); i++) {
            Source source = sources.get(i);
            if (source.breaking() && source.at().equals(at)) {
                // since moves to the finish time, so the OPEN_TICKS window counts from the finish
                // and not from when the break began.
                sources.set(i, new Source(world, at, world.getGameTime(), false));
            }
        }
    }

    public static void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack stack) {
        add(world, player, entity.position(), false);
    }

    public static void onKilledOtherEntity(ServerLevel world, ServerPlayer player, Entity killed) {
        add(world, player, killed.position(), false);
    }

    /** An item appearing next to an open source is that source's drop; the source is used up. */
    public static void onEntityLoad(Entity entity, ServerLevel world) {
        // Only item entities can be drops, and nothing is scanned while no source is tracked.
        if (!(entity instanceof ItemEntity) || SOURCES.isEmpty()) return;
        for (List<Source> sources : SOURCES.values()) {
            for (int i = 0; i < sources.size(); i++) {
                Source source = sources.get(i);
                // Held break starts never claim an item, and a source only matches items in its
                // own level.
                if (!source.breaking() && source.world() == world
                        && source.at().distanceToSqr(entity.position()) <= REACH_SQR) {
                    // The item takes the first matching source of any player, in map order, and
                    // consumes it. The return right after the removal keeps the index loop valid.
                    sources.remove(i);
                    return;
                }
            }
        }
    }

    /** Drops the sources of players who left, and those whose moment has passed. */
    public static void onServerTick(MinecraftServer server) {
        if (SOURCES.isEmpty()) return;
        SOURCES.entrySet().removeIf(entry -> {
            // A player no longer on the server loses all their sources.
            if (server.getPlayerList().getPlayer(entry.getKey()) == null) return true;
            // Each source is measured by its own level's clock. For example, a source opened at
            // tick 100 is kept through tick 120 and dropped at 121.
            entry.getValue().removeIf(source -> source.world().getGameTime() - source.since()
                    > (source.breaking() ? STALE_BREAK_TICKS : OPEN_TICKS));
            return entry.getValue().isEmpty();
        });
    }

    public static void clear() {
        SOURCES.clear();
    }

    public static void clearPlayer(UUID player) {
        SOURCES.remove(player);
    }

    private static Vec3 center(BlockPos pos) {
        // For example, block (3, 64, -2) gives (3.5, 64.5, -1.5), the same point a later cancel or
        // finish computes.
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** Only players with a running daily, weekly or story quest are tracked. */
    private static void add(ServerLevel world, ServerPlayer player, Vec3 at, boolean breaking) {
        UUID id = player.getUUID();
        // The quest check runs only when a source is added. A source already held stays after the
        // quest ends.
        if (!DailyQuestService.isDailyActive(world, id) && !WeeklyQuestService.isWeeklyActive(world, id)
                && StoryQuestService.activeArcType(world, id) == null) return;
        SOURCES.computeIfAbsent(id, key -> new ArrayList<>()).add(new Source(world, at, world.getGameTime(), breaking));
    }
}
