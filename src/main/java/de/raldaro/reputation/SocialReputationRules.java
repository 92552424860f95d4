package de.raldaro.reputation;

import de.raldaro.village.VillageLifeState;

/** Bounds of social trust and which services a player's standing still allows. */
public final class SocialReputationRules {
    /** Every trust value lies within -100..100. */
    public static final int MIN_TRUST = -100;
    public static final int MAX_TRUST = 100;
    /**
     * At or below this a service is refused; it is also the point where market prices reach
     * their worst surcharge (MarketPricePolicy.reputation).
     */
    public static final int REFUSAL_TRUST = -60;

    /** A service that asks whether it may serve the player. */
    public enum ServiceKind {
        /** Taking a request from a village notice board; the village's own trust decides. */
        NOTICE_ACCEPT,
        /** Trading with a kingdom caravan trader; guild and village trust decide together. */
        CARAVAN_TRADE
    }

    public record Decision(boolean allowed) {
    }

    private static final Decision ALLOWED = new Decision(true);
    private static final Decision REFUSED = new Decision(false);

    private SocialReputationRules() {
    }

    public static int clamp(int trust) {
        // Math.clamp (Java 21) keeps the value within -100..100.
        return Math.clamp(trust, MIN_TRUST, MAX_TRUST);
    }

    /**
     * Always allows while social reputation is off or no data exists. Caravan trade weighs village
     * trust twice as much as guild trust, as prices do: guild 30 and local -90 give (30 - 180) / 3
     * = -50, which is still allowed.
     */
    public static Decision decision(ServiceKind kind, SocialReputationData data,
                                    VillageLifeState.VillageKey village) {
        if (kind == null || data == null || !SocialReputationService.enabled()) return ALLOWED;
        int score = switch (kind) {
            // A null village reads as trust 0, which is allowed.
            case NOTICE_ACCEPT -> clamp(data.localTrust(village));
            // Integer division truncates toward zero. Guild -60 and local -61 give -182 / 3 = -60,
            // which is refused. Sums stay within ±300, so there is no overflow.
            case CARAVAN_TRADE -> (clamp(data.guildTrust()) + 2 * clamp(data.localTrust(village))) / 3;
        };
        // Exactly -60 is refused.
        return score <= REFUSAL_TRUST ? REFUSED : ALLOWED;
    }
}
