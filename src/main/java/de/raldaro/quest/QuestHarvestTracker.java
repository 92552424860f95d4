package de.raldaro.quest;

import de.raldaro.shrine.VillageIntroRequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries a village intro's harvest ticket from the moment a player starts harvesting a crop to the
 * moment the crop is gone: at break start (or a right-click on the crop) the ticket and the crop as
 * it was are held; after the break (or one tick after the click) the harvest is handed to
 * {@link VillageIntroRequestService#onVerifiedHarvest}, which checks that it really happened.
 */
public final class QuestHarvestTracker {
    /** A break start that never finished is forgotten after a minute. */
    private static final long STALE_TICKS = 20L * 60L;

    /**
     * use is true for a right-click and false for a break start. original is the crop's state when
     * held, and since is the game time it was held.
     */
    private record Pending(ServerLevel world, BlockState original, VillageIntroRequestService.HarvestTicket ticket,
            long since, boolean use) {}

    /**
     * There is one entry per player and position. A new hold at the same position replaces the
     * older one.
     */
    private static final Map<UUID, Map<BlockPos, Pending>> PENDING = new HashMap<>();

    private QuestHarvestTracker() {}

    public static void onUseBlock(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        hold(world, player, pos, state, true);
    }

    public static void onBlockBreakStart(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        hold(world, player, pos, state, false);
    }

    public static void onBlockBreakCanceled(ServerLevel world, ServerPlayer player, BlockPos pos) {
        Map<BlockPos, Pending> held = PENDING.get(player.getUUID());
        // Only a break start is cancelled. A click held at the same position stays until the tick
        // verifies it.
        if (held != null && held.get(pos) != null && !held.get(pos).use()) remove(player.getUUID(), pos);
    }

    public static void onBlockBreakFinished(ServerLevel world, ServerPlayer player, BlockPos pos) {
        Map<BlockPos, Pending> held = PENDING.get(player.getUUID());
        Pending pending = held == null ? null : held.get(pos);
        // A pending click is never verified by a break; the tick handles it.
        if (pending == null || pending.use()) return;
        // The entry is removed before verifying, so it is gone whatever onVerifiedHarvest does.
        remove(player.getUUID(), pos);
        VillageIntroRequestService.onVerifiedHarvest(world, player, pos, pending.original(), pending.ticket());
    }

    /** Verifies the clicks of earlier ticks and forgets break starts that never finished. */
    public static void onServerTick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        List<Runnable> due = new ArrayList<>();
        Iterator<Map.Entry<UUID, Map<BlockPos, Pending>>> players = PENDING.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, Map<BlockPos, Pending>> entry = players.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who left loses their held harvests without verification.
            if (player == null) {
                players.remove();
                continue;
            }
            Iterator<Map.Entry<BlockPos, Pending>> held = entry.getValue().entrySet().iterator();
            while (held.hasNext()) {
                Map.Entry<BlockPos, Pending> at = held.next();
                Pending pending = at.getValue();
                long now = pending.world().getGameTime();
                // A click is verified on the first tick whose game time is past the one it was
                // held in. Because of that check, only break starts can grow stale.
                if (pending.use() && now > pending.since()) {
                    held.remove();
                    BlockPos pos = at.getKey();
                    due.add(() -> VillageIntroRequestService.onVerifiedHarvest(pending.world(), player, pos,
                            pending.original(), pending.ticket()));
                } else if (now - pending.since() > STALE_TICKS) {
                    held.remove();
                }
            }
            if (entry.getValue().isEmpty()) players.remove();
        }
        // Verified after the walk, so whatever the intro service does cannot disturb it.
        due.forEach(Runnable::run);
    }

    public static void clear() {
        PENDING.clear();
    }

    public static void clearPlayer(UUID player) {
        PENDING.remove(player);
    }

    private static void hold(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state, boolean use) {
        VillageIntroRequestService.HarvestTicket ticket = VillageIntroRequestService.harvestTicket(player);
        // Without a ticket or a state nothing is held, and any earlier entry at the same position
        // stays.
        if (ticket == null || state == null) return;
        PENDING.computeIfAbsent(player.getUUID(), id -> new HashMap<>())
                .put(pos.immutable(), new Pending(world, state, ticket, world.getGameTime(), use));
    }

    private static void remove(UUID player, BlockPos pos) {
        Map<BlockPos, Pending> held = PENDING.get(player);
        if (held == null) return;
        held.remove(pos);
        if (held.isEmpty()) PENDING.remove(player);
    }
}
