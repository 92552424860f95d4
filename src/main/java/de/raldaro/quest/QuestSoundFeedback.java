package de.raldaro.quest;

import de.raldaro.config.ClientPreferenceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * A short sound when a running quest's short objective moves on, at the volume the player's client
 * asked for and only if it asked for progress sounds at all. The objectives last seen per player are
 * the baseline, so the first rows after a join or a newly accepted quest make no sound.
 */
public final class QuestSoundFeedback {
    /**
     * Keyed by player, it maps each row id to the text of that row's short objective as last
     * observed.
     */
    private static final Map<UUID, Map<String, String>> SEEN = new HashMap<>();

    private QuestSoundFeedback() {}

    /** Compares the tracker rows with the last ones seen and plays the sound when one progressed. */
    static void observe(ServerPlayer player, List<TrackerEntry> rows) {
        Map<String, String> now = new HashMap<>();
        for (TrackerEntry row : rows) now.put(row.id(), row.shortObjective().getString());
        // The new rows become the baseline before the comparison. A player's first call only sets
        // the baseline.
        Map<String, String> before = SEEN.put(player.getUUID(), now);
        if (before == null) return;
        // Only rows present both times count. A new or vanished row is not progress, but any
        // changed text is.
        boolean progressed = now.entrySet().stream().anyMatch(row -> before.containsKey(row.getKey())
                && !before.get(row.getKey()).equals(row.getValue()));
        if (progressed && ClientPreferenceService.questProgressSounds(player)) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.6F * ClientPreferenceService.questProgressSoundVolume(player), 1.2F);
        }
    }

    public static void handleDisconnect(UUID player) {
        SEEN.remove(player);
    }

    public static void resetRuntimeState() {
        SEEN.clear();
    }
}
