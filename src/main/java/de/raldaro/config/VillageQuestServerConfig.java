package de.raldaro.config;

import org.jspecify.annotations.Nullable;

/**
 * The server's quest configuration: the ambient traveller caps and the quest settings of the world
 * that is loaded. Until a world binds its settings, the recommended ones apply.
 */
public final class VillageQuestServerConfig {
    private static final VillageQuestServerConfig INSTANCE = new VillageQuestServerConfig();

    /** How demanding quests are. Sent by ordinal, so there are exactly three. */
    public enum AdventureProfile {
        RELAXED, STANDARD, CHALLENGING
    }

    /** How much of a caravan is shown on the road. Sent by ordinal, so there are exactly three. */
    public enum CaravanVisualMode {
        FULL, REDUCED, HIDDEN
    }

    /** Whether ambient travellers appear, how many at most, and how many of them nightrunners. */
    public record AmbientConfig(boolean enabled, int total, int nightrunners) {
    }

    /**
     * Fixed at 6 travellers at most, 2 of them nightrunners. These caps are not taken from the
     * world settings.
     */
    private final AmbientConfig ambient = new AmbientConfig(true, 6, 2);
    /**
     * Volatile, so a bind or unbind on one thread is seen by readers on another.
     */
    private volatile @Nullable WorldQuestSettings world;

    private VillageQuestServerConfig() {
    }

    public static VillageQuestServerConfig get() {
        return INSTANCE;
    }

    /** Binds the settings of the loaded world; null unbinds them when the world closes. */
    public static void bindWorld(@Nullable WorldQuestSettings settings) {
        INSTANCE.world = settings;
    }

    /** Never null. */
    public WorldQuestSettings worldSettings() {
        // Read once into a local, so a concurrent unbind cannot make it null between the check and
        // the return.
        WorldQuestSettings bound = world;
        return bound != null ? bound : WorldQuestSettings.recommended();
    }

    /** True when quest days follow the Minecraft clock instead of real time. */
    public boolean minecraftQuestCalendar() {
        // Uses the recommended calendar setting while no world is bound.
        return worldSettings().minecraftCalendar();
    }

    public AmbientConfig ambient() {
        return ambient;
    }
}
