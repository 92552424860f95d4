package de.raldaro.config;

import de.raldaro.network.Payloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * What each connected player's client asked for. A player whose client sent nothing gets every
 * notice and sound at full volume; the preferences are forgotten when the player leaves.
 */
public final class ClientPreferenceService {
    private record Preferences(boolean caravanEventNotifications, boolean questProgressSounds, float volume) {
    }

    private static final Preferences DEFAULTS = new Preferences(true, true, 1.0F);
    /**
     * Keyed by player UUID. An entry lives from the first payload until the player disconnects or
     * reset() is called.
     */
    private static final Map<UUID, Preferences> PREFERENCES = new HashMap<>();

    private ClientPreferenceService() {
    }

    public static void update(ServerPlayer player, Payloads.ClientPreferencesPayload payload) {
        // Worked example: 1.4 becomes 1.0, -0.2 becomes 0.0, and NaN becomes 1.0.
        float volume = payload.questProgressSoundVolume();
        // A volume that is not a number or out of range is clamped, so sounds stay audible.
        volume = Float.isNaN(volume) ? 1.0F : Math.max(0.0F, Math.min(1.0F, volume));
        // A later payload replaces the whole entry, not single fields.
        PREFERENCES.put(player.getUUID(), new Preferences(payload.caravanNotifications(),
                payload.questProgressSounds(), volume));
    }

    public static void handleDisconnect(UUID player) {
        PREFERENCES.remove(player);
    }

    /**
     * Players still online fall back to the defaults until their client sends again.
     */
    public static void reset() {
        PREFERENCES.clear();
    }

    public static boolean caravanEventNotifications(ServerPlayer player) {
        return preferences(player).caravanEventNotifications();
    }

    public static boolean questProgressSounds(ServerPlayer player) {
        return preferences(player).questProgressSounds();
    }

    public static float questProgressSoundVolume(ServerPlayer player) {
        return preferences(player).volume();
    }

    /**
     * With no entry, every toggle is on and the volume is 1.0.
     */
    private static Preferences preferences(ServerPlayer player) {
        return PREFERENCES.getOrDefault(player.getUUID(), DEFAULTS);
    }
}
