/*
 * Collects each player's world-news notices and sends them as one system message at most once per
 * interval. The static offer() finds or creates the player's queue under the server in RUNTIME and
 * seeds its next delivery time from saved quest data. The instance offer() keys notices by
 * identity, so a repeated identity replaces the earlier text but keeps its place. Every 20 ticks,
 * tick() polls each online player's queue, sends any report, runs the callbacks of the notices
 * shown, and saves the next time. A queue is dropped on disconnect, on server stop, or when the
 * player has turned these notifications off.
 */
package de.raldaro.quest;

import de.raldaro.config.ClientPreferenceService;
import de.raldaro.data.QuestState;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WorldNewsService {

    /**
     * delivered runs only if this notice was one of the lines in a report that was actually sent.
     */
    private record Notice(Component text, boolean important, Runnable delivered) {
    }
    private static final Map<MinecraftServer, Map<UUID, WorldNewsService>> RUNTIME = new WeakHashMap<>();
    /**
     * This is in game ticks; 6000 ticks at the normal 20 ticks per second is five minutes.
     */
    private static final long INTERVAL = 6000;

    private final LinkedHashMap<String, Notice> pending = new LinkedHashMap<>();
    private List<Runnable> awaitingAcknowledgement = List.of();
    /**
     * This is the game time from which poll() may release a report.
     */
    private long next = INTERVAL;
    /**
     * A value of -1 means poll() has not run yet; otherwise it holds the last time seen, used to
     * notice the clock going backwards.
     */
    private long lastClock = -1;
    /**
     * Counts notices lost to the 32-entry limit, capped at 9999. It is added to the "more" line of
     * the next report and then reset.
     */
    private int overflow;

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WorldNewsService::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(RUNTIME::remove);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Map<UUID, WorldNewsService> players = RUNTIME.get(server);
            if (players != null) {
                players.remove(handler.player.getUUID());
            }
        });
    }

    public static void offer(ServerPlayer player, String identity, Component text, boolean important) {
        offer(player, identity, text, important, () -> {
        });
    }

    public static void offer(ServerPlayer player, String identity, Component text, boolean important,
            Runnable delivered) {
        if (player == null || !ClientPreferenceService.caravanEventNotifications(player)) {
            return;
        }
        var server = player.level().getServer();
        long now = server.overworld().getGameTime();
        Map<UUID, WorldNewsService> players = RUNTIME.computeIfAbsent(server, k -> new HashMap<>());
        // This lambda runs only when the player has no queue on this server yet, for example after
        // joining or after the queue was dropped.
        WorldNewsService queue = players.computeIfAbsent(player.getUUID(), id -> {
            WorldNewsService q = new WorldNewsService();
            long saved = 0;
            try {
                saved = Long.parseLong(QuestState.get(server).getPlayerData(id)
                        .getTradeRouteString("world_news.next"));
            } catch (NumberFormatException ignored) {
                // Missing or corrupt saved data falls back to the earliest delivery time.
            }
            // This clamps the saved time to the range now+400 through now+6000. For example, with
            // now 1000 and saved 0, max(1400, min(7000, 0)) gives 1400. With saved 50000, it gives
            // 7000.
            q.next = Math.max(now + 20 * 20, Math.min(now + INTERVAL, saved));
            return q;
        });
        queue.offer(identity, text, important, delivered);
    }

    void offer(String identity, Component text, boolean important) {
        offer(identity, text, important, () -> {
        });
    }

    void offer(String identity, Component text, boolean important, Runnable delivered) {
        if (identity == null || text == null) {
            return;
        }
        // Replacing an existing identity never evicts anything. When the queue is full, the oldest
        // unimportant notice in insertion order is removed. If all 32 are important, the new
        // notice is dropped instead. Either way, overflow counts one lost notice.
        if (!pending.containsKey(identity) && pending.size() >= 32) {
            Optional<String> victim = pending.entrySet().stream()
                    .filter(e -> !e.getValue().important())
                    .map(Map.Entry::getKey)
                    .findFirst();
            if (victim.isEmpty()) {
                overflow = Math.min(9999, overflow + 1);
                return;
            }
            pending.remove(victim.get());
            overflow = Math.min(9999, overflow + 1);
        }
        pending.put(identity, new Notice(text.copy(), important, delivered));
    }

    Component poll(long now) {
        if (now < 0) {
            return null;
        }
        // If the clock is earlier than the last one seen, the report is rescheduled from the new
        // time. Otherwise the old, larger next value could hold reports back for a long time.
        if (lastClock >= 0 && now < lastClock) {
            next = now + INTERVAL;
        }
        lastClock = now;
        if (pending.isEmpty() || now < next) {
            return null;
        }
        // The sort is stable, so important notices come first and each group keeps its insertion
        // order. Only the first three become lines in the report.
        List<Notice> rows = pending.values().stream()
                .sorted(Comparator.comparing(Notice::important).reversed())
                .toList();
        MutableComponent report = Component.translatable("message.village-quest.world_news.title");
        for (Notice row : rows.stream().limit(3).toList()) {
            report.append("\n").append(row.text());
        }
        // For example, with overflow 2 and 5 pending notices, 3 are shown and the "more" line gets
        // 2 + 2 = 4.
        int extra = overflow + Math.max(0, rows.size() - 3);
        if (extra > 0) {
            report.append("\n").append(Component.translatable(
                    "message.village-quest.world_news.more", extra));
        }
        // Only the three shown notices keep their callbacks. The rest are cleared below, and their
        // callbacks never run.
        awaitingAcknowledgement = rows.stream().limit(3).map(Notice::delivered).toList();
        pending.clear();
        overflow = 0;
        next = now + INTERVAL;
        return report;
    }

    void acknowledge() {
        List<Runnable> callbacks = awaitingAcknowledgement;
        // The field is set back to empty before the callbacks run, so each callback runs at most
        // once even if acknowledge() is called again.
        awaitingAcknowledgement = List.of();
        for (Runnable delivered : callbacks) {
            delivered.run();
        }
    }

    private static void tick(MinecraftServer server) {
        // This runs on every 20th game tick, which is once a second at the normal rate.
        if (server.overworld().getGameTime() % 20 != 0) {
            return;
        }
        Map<UUID, WorldNewsService> queues = RUNTIME.get(server);
        if (queues == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            WorldNewsService queue = queues.get(player.getUUID());
            if (queue == null) {
                continue;
            }
            // Turning notifications off drops the queue and everything pending in it. A later
            // offer rebuilds the queue from the saved next time.
            if (!ClientPreferenceService.caravanEventNotifications(player)) {
                queues.remove(player.getUUID());
                continue;
            }
            Component message = queue.poll(server.overworld().getGameTime());
            if (message == null) {
                continue;
            }
            player.sendSystemMessage(message, false);
            // Callbacks run only after the message is sent. Saving next afterwards lets a rejoin
            // or restart keep the interval instead of starting a new one.
            queue.acknowledge();
            QuestState state = QuestState.get(server);
            state.getPlayerData(player.getUUID())
                    .setTradeRouteString("world_news.next", Long.toString(queue.next));
            state.setDirty();
        }
    }
}
