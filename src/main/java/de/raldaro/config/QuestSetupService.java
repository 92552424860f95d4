/*
 * Runs per-player setup sessions. open snapshots the current world settings and game time, stores
 * a fresh session id, closes the journal and sends a View payload. save checks the thread, the
 * session id, its age and whether the settings changed meanwhile before it applies world settings.
 * It then marks setup completed, applies tracker and minimap choices and reopens the journal.
 * start and stop bind or unbind world settings on the config and drop all sessions.
 */
package de.raldaro.config;

import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.QuestSetupPayloads;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.util.QuestCalendarService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the per-player setup sessions and the completed-setup marker. */
public final class QuestSetupService {
    public static final String COMPLETED = "config.journal_setup_completed.2_6";
    /**
     * One session per player UUID; opening again replaces the earlier session and invalidates its
     * id.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private record Session(UUID id, WorldQuestSettings snapshot, long opened) {}
    private QuestSetupService() {}
    public static void start(MinecraftServer server) {
        SESSIONS.clear();
        VillageQuestServerConfig.bindWorld(QuestState.get(server).worldQuestSettings());
    }
    public static void stop() { SESSIONS.clear(); VillageQuestServerConfig.bindWorld(null); }
    public static void disconnect(UUID player) { SESSIONS.remove(player); }

    /** Singleplayer owners and operators may edit once the world's settings are known. */
    public static boolean canEdit(ServerPlayer player) {
        if (player == null) return false;
        MinecraftServer server = player.level().getServer();
        // Being owner or operator is not enough while the world's settings are still unknown.
        return (server.isSingleplayerOwner(player.nameAndId()) || server.getPlayerList().isOp(player.nameAndId()))
            && !QuestState.get(server).unknownWorldQuestSettings();
    }

    public static void open(ServerPlayer player) { open(player, 0); }

    /**
     * status is 0 normally, 1 after a denied world edit, 2 when the settings changed since the
     * snapshot, and 3 for an unknown, mismatched or expired session.
     */
    private static void open(ServerPlayer player, int status) {
        MinecraftServer server = player.level().getServer();
        PlayerQuestData data = QuestState.get(server).getPlayerData(player.getUUID());
        WorldQuestSettings settings = VillageQuestServerConfig.get().worldSettings();
        Session session = new Session(UUID.randomUUID(), settings, server.overworld().getGameTime());
        SESSIONS.put(player.getUUID(), session);
        QuestBookHelper.closeJournal(player);
        ServerPlayNetworking.send(player, new QuestSetupPayloads.View(session.id, false, canEdit(player),
            settings, data.isQuestTrackerEnabled(),
            TradeRouteService.isMinimapEnabled(player.getUUID()), status));
    }

    public static void save(ServerPlayer player, QuestSetupPayloads.Save payload) {
        MinecraftServer server = player.level().getServer();
        // Calls from off the server thread are ignored without reply.
        if (!server.isSameThread()) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.id.equals(payload.session())) {
            // A cancel for an unknown session does nothing; only a save gets the status 3 view.
            if (payload.save()) open(player, 3);
            return;
        }
        if (!payload.save()) {
            SESSIONS.remove(player.getUUID());
            QuestBookHelper.openJournal(player.level(), player);
            return;
        }
        long age = server.overworld().getGameTime() - session.opened;
        // 36,000 ticks is 30 minutes at 20 ticks per second; a negative age, from game time going
        // back, also counts as stale.
        if (age < 0 || age > 36_000) { open(player, 3); return; }
        if (payload.changeWorld()) {
            if (!canEdit(player)) { open(player, 1); return; }
            // Rejects the save if another editor changed the world settings after this session's
            // snapshot; reopening gives a fresh snapshot.
            if (!VillageQuestServerConfig.get().worldSettings().equals(session.snapshot)) { open(player, 2); return; }
            QuestCalendarService.currentDay();
            QuestState.get(server).setWorldQuestSettings(payload.settings());
            VillageQuestServerConfig.bindWorld(payload.settings());
            QuestCalendarService.currentDay();
        }
        QuestState state = QuestState.get(server);
        // The completed flag is set even when only the per-player options were saved.
        state.getPlayerData(player.getUUID()).setMilestoneFlag(COMPLETED, true);
        state.setDirty();
        QuestTrackerService.setEnabled(server.overworld(), player, payload.tracker());
        TradeRouteService.setMinimapEnabled(server.overworld(), player, payload.minimap());
        SESSIONS.remove(player.getUUID());
        QuestBookHelper.openJournal(player.level(), player);
    }
}
