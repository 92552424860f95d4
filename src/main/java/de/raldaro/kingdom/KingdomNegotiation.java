/*
 * Picks a village's answer to a diplomatic request from its personality, its first missing need
 * and its condition, giving the terms it prefers and whether it agrees, counters, delivers
 * supplies or cannot judge a supply request.
 */
package de.raldaro.kingdom;

import de.raldaro.village.VillageCondition;
import de.raldaro.village.VillageNeed;

/** Chooses a village's reaction to proposed diplomatic terms. */
public final class KingdomNegotiation {
    private KingdomNegotiation() {
    }

    public enum Reaction {
        READY,
        COUNTER,
        DELIVERY,
        /** A supply request without a known need or condition. */
        UNKNOWN
    }

    public record Answer(Reaction reaction, KingdomDiplomacy.Terms preferred, VillageNeed need,
                         int personality) {
        /**
         * Personality must lie in 0 to 3, and a DELIVERY answer must carry a need.
         */
        public Answer {
            if (reaction == null || preferred == null || personality < 0 || personality > 3
                    || reaction == Reaction.DELIVERY && need == null) {
                throw new IllegalArgumentException("Invalid negotiation answer");
            }
        }
    }

    public static Answer answer(int personality, KingdomDiplomacy.Type requested,
                                KingdomDiplomacy.Terms submitted, VillageNeed firstMissing,
                                VillageCondition condition) {
        if (personality < 0 || personality > 3 || requested == null || submitted == null) {
            throw new IllegalArgumentException();
        }
        // A missing need counts as urgent only in CRISIS or STRAINED condition; with no missing
        // need, a village is never urgent.
        boolean urgent = firstMissing != null && (condition == VillageCondition.CRISIS
                || condition == VillageCondition.STRAINED);
        // Urgency overrides personality; otherwise 2 prefers CAUTIOUS, 1 NEEDS_FIRST, and 0 or 3
        // BALANCED.
        KingdomDiplomacy.Terms preferred = urgent ? KingdomDiplomacy.Terms.NEEDS_FIRST
                : personality == 2 ? KingdomDiplomacy.Terms.CAUTIOUS
                : personality == 1 ? KingdomDiplomacy.Terms.NEEDS_FIRST
                : KingdomDiplomacy.Terms.BALANCED;
        // This check comes before the terms comparison, so such a supply request is UNKNOWN even
        // when the submitted terms match.
        if (requested == KingdomDiplomacy.Type.SUPPLY
                && (firstMissing == null || condition == null)) {
            return new Answer(Reaction.UNKNOWN, preferred, null, personality);
        }
        if (submitted != preferred) {
            return new Answer(Reaction.COUNTER, preferred, firstMissing, personality);
        }
        // Only supply requests carry the need into an accepted answer.
        return new Answer(requested == KingdomDiplomacy.Type.SUPPLY
                ? Reaction.DELIVERY : Reaction.READY, preferred,
                requested == KingdomDiplomacy.Type.SUPPLY ? firstMissing : null, personality);
    }
}
