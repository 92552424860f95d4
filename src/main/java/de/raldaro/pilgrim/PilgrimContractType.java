package de.raldaro.pilgrim;

/**
 * Contracts a pilgrim can hand out. Earned rewards store them as "pilgrim:" plus the lower-case
 * name, e.g. "pilgrim:wool_before_rain", and read them back with valueOf.
 */
public enum PilgrimContractType {
    /**
     * Saved by ordinal plus one and read back by lower-case name. Renaming or reordering changes
     * saved meaning.
     */
    ROADMARKS_FOR_THE_COMPASS,
    QUENCH_FOR_THE_HALL,
    WOOL_BEFORE_RAIN,
    TRACKS_IN_THE_DARK,
    FANGS_BY_THE_HEDGEROW,
    ASH_ON_THE_PASS,
    SMOKE_OVER_BLACKSTONE,
    STILLNESS_BEYOND_THE_GATE
}
