package de.raldaro.quest.story;

import java.util.Locale;

/**
 * Every story arc with its chapter count. The id is the lower-case name and keys saved progress,
 * receipts and texts ("quest.village-quest.story.<id>..."), so renaming a constant orphans them.
 */
public enum StoryArcType {
	FAILING_HARVEST(4),
	SILENT_FORGE(5),
	MARKET_ROAD_TROUBLES(5),
	RESTLESS_PENS(4),
	NIGHT_BELLS(4),
	SHADOWS_ON_THE_TRADE_ROAD(6),
	THE_EMPTY_CARAVAN(6),
	SHRINES_BETWEEN_ROADS(5),
	LIVING_KINGDOMS(5),
	ARTIFACT_JOURNEY(5);

	private final int chapterCount;

	StoryArcType(int chapterCount) { this.chapterCount = chapterCount; }

	public String id() { return this.name().toLowerCase(Locale.ROOT); }

	/** Must equal chapterCount() of the arc's definition. */
	public int chapterCount() { return this.chapterCount; }
}
