/*
 * Maps story arcs to two lanes: LIVING_KINGDOMS goes to KINGDOM, every other arc, null included,
 * to CORE.
 */
package de.raldaro.quest.story;

public enum StoryLane {
	CORE, KINGDOM;

	public static StoryLane forArc(StoryArcType arc) {
		return arc == StoryArcType.LIVING_KINGDOMS ? KINGDOM : CORE;
	}
}
