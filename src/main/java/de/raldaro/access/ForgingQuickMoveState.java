/*
 * Declares one boolean query that implementers answer about quick-moving.
 */
package de.raldaro.access;

public interface ForgingQuickMoveState {
    boolean villageQuest$isQuickMovingResult();
}
