/*
 * Stages of a relic quest, from not started through completed.
 */
package de.raldaro.quest.special;

public enum RelicQuestStage { NONE, ACTIVE, READY, COMPLETED }
