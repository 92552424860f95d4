package de.raldaro.reputation;

import de.raldaro.network.ReputationPayloads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The trust screen: one session per player, answered with the standing and the support offers. */
public final class ReputationInteractionService {
    /** Action of the trust screen that pledges support to the offer named as target. */
    static final int ACCEPT_SUPPORT = 1;
    /** Action of the amends tab that delivers aid to the open case named as target. */
    static final int DELIVER = 2;
    /**
     * Player to current screen session. Opening again replaces the session.
     */
    private static final Map<UUID, UUID> SESSIONS = new HashMap<>();

    private ReputationInteractionService() {}

    public static void open(ServerPlayer player, ReputationPayloads.OpenPayload payload) {
        // The fresh session makes requests from any earlier screen stale.
        UUID session = UUID.randomUUID();
        SESSIONS.put(player.getUUID(), session);
        send(player, session, "");
    }

    /** Tabs are the screen's own; a page request of the open session is answered with a fresh view. */
    public static void page(ServerPlayer player, ReputationPayloads.PagePayload payload) {
        // Requests of a stale session get no answer.
        if (current(player, payload.session())) send(player, payload.session(), "");
    }

    public static void handle(ServerPlayer player, ReputationPayloads.ActionPayload payload) {
        if (!current(player, payload.session())) return;
        // Stays "unavailable" when the action is unknown, refused or failed.
        String status = "screen.village-quest.reputation.status.unavailable";
        if (payload.action() == ACCEPT_SUPPORT && ResettlementSupportService.accept(
                player.level().getServer(), player.getUUID(), payload.target())) {
            status = "screen.village-quest.reputation.status.support_accepted";
        } else if (payload.action() == DELIVER && ReparationService.deliver(player, payload.target())) {
            status = "screen.village-quest.reputation.status.delivered";
        }
        send(player, payload.session(), status);
    }

    private static boolean current(ServerPlayer player, UUID session) {
        // A null session never matches.
        return session != null && session.equals(SESSIONS.get(player.getUUID()));
    }

    /** The amends tab opens only with an open case; resettlement with offers. */
    private static void send(ServerPlayer player, UUID session, String status) {
        MinecraftServer server = player.level().getServer();
        ReputationViewService.View view = ReputationViewService.view(server, player.getUUID());
        List<ReputationPayloads.SupportView> support = ResettlementSupportService.offers(server, player.getUUID());
        // Nothing is sent to a client that cannot receive the payload.
        if (ServerPlayNetworking.canSend(player, ReputationPayloads.InteractionPayload.ID))
            ServerPlayNetworking.send(player, new ReputationPayloads.InteractionPayload(session, view.active() != null,
                    !support.isEmpty(), view, support, status));
    }

    /** Sessions of players who left are dropped. */
    public static void onServerTick(MinecraftServer server) {
        // Only players offline at this tick lose their session.
        SESSIONS.keySet().removeIf(player -> server.getPlayerList().getPlayer(player) == null);
    }

    public static void resetRuntime() {
        SESSIONS.clear();
    }
}
