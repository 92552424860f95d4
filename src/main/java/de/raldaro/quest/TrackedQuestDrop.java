/*
 * Get and set pair for a player UUID tracked by implementing objects.
 */
package de.raldaro.quest;

import java.util.UUID;

public interface TrackedQuestDrop {
    UUID villageQuest$getTrackedPlayerId();

    void villageQuest$setTrackedPlayerId(UUID playerId);
}
