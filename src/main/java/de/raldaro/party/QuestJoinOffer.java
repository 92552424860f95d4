/*
 * Immutable offer tying a quest id and revision to a source UUID.
 */
package de.raldaro.party;

import java.util.UUID;

record QuestJoinOffer(String questId, long revision, UUID sourceId) {}
