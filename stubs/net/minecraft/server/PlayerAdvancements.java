// Stand-in for one player's advancement progress (net.minecraft.server.PlayerAdvancements); not saved by the host.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress());
    }

    /** Grants a criterion; true when it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Unlike the game, no rewards or completion announcement follow.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }
}
