package de.raldaro.reputation;

/** Switch for the social reputation rules. */
public final class SocialReputationService {
    private SocialReputationService() {
    }

    /**
     * Social reputation takes part in every world: no setting of the mod switches it off. While
     * it is off, no service is refused and prices ignore reputation.
     */
    public static boolean enabled() {
        // Constant true, so decision() never returns early on this check.
        return true;
    }
}
