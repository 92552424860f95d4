/*
 * Shard relic quest stages: a trial, then a cache hunt, then completion.
 */
package de.raldaro.quest.special;

public enum ShardRelicQuestStage { NONE, TRIAL_ACTIVE, TRIAL_READY, CACHE_HUNT, COMPLETED }
