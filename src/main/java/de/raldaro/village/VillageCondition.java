package de.raldaro.village;

/** How well a village of the living network is supplied; STRAINED and CRISIS count as shortage. */
public enum VillageCondition {
    /**
     * Fewer than three idle days; STRAINED from three, CRISIS from six.
     */
    STABLE,
    STRAINED,
    CRISIS
}
