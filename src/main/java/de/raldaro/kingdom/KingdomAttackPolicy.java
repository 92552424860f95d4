/*
 * Stateless checks, with no side effects, on whether a defender is fit and able to take part in an
 * attack.
 */
package de.raldaro.kingdom;

/** Pure defender preconditions, immediate evidence, and foreseeable attack rules. */
public final class KingdomAttackPolicy {
    private KingdomAttackPolicy() {
    }

    public record Evidence(boolean loaded, boolean alive, boolean playable, boolean peacefulExcluded,
                           boolean visible, boolean access, boolean rescuable, int remainingTicks) {
    }

    /**
     * Needs all of health at least 16, armor at least 12 and damage at least 6; NaN or infinite
     * health or damage fails.
     */
    public static boolean equipped(float health, int armor, double damage) {
        return Float.isFinite(health) && health >= 16 && armor >= 12
                && Double.isFinite(damage) && damage >= 6.0;
    }

    /**
     * Every evidence flag must be true and at least 600 ticks (12 × 50) must remain; null evidence
     * fails.
     */
    public static boolean eligible(Evidence evidence) {
        return evidence != null && evidence.loaded && evidence.alive && evidence.playable
                && evidence.peacefulExcluded && evidence.visible && evidence.access
                && evidence.rescuable && evidence.remainingTicks >= 12 * 50;
    }
}
