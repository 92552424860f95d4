package de.raldaro.quest.repeatable;

import net.minecraft.util.RandomSource;

/**
 * Random profile for repeated challenge targets. Persist the stable id values.
 */
public enum RepeatableTargetProfile {
    /**
     * The ids are what gets saved, so keep them fixed even if the constants are reordered or
     * renamed.
     */
    LIGHT(0), NORMAL(1), HEAVY(2);

    private final int id;

    RepeatableTargetProfile(int id) {
        this.id = id;
    }

    /** Returns the stable persistence identifier. */
    public int id() {
        return id;
    }

    /** Chooses a low, normal, or high intensity profile; normal without a random source. */
    public static RepeatableTargetProfile random(RandomSource random) {
        if (random == null) {
            return NORMAL;
        }
        // nextInt(3) yields 0, 1 or 2, so each profile is picked with equal chance.
        return switch (random.nextInt(3)) {
            case 0 -> LIGHT;
            case 2 -> HEAVY;
            default -> NORMAL;
        };
    }

    /** Restores a profile by stable ID, defaulting invalid saved values to normal. */
    public static RepeatableTargetProfile byId(int id) {
        // Any unknown id, including a negative or future value, loads as NORMAL rather than
        // failing.
        return switch (id) {
            case 0 -> LIGHT;
            case 2 -> HEAVY;
            default -> NORMAL;
        };
    }
}
