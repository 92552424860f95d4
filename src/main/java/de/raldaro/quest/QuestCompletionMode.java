/*
 * Chooses whether a quest completes by itself or through a questmaster turn-in.
 */
package de.raldaro.quest;

public enum QuestCompletionMode {
    AUTOMATIC,
    QUESTMASTER_TURN_IN
}
