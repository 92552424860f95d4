/*
 * Lists the intro request types, each with a string id and a target count. Each type's ordinal
 * sets its bit in the stored completed masks, so reordering the constants would change how those
 * masks are read.
 */
package de.raldaro.shrine;

/** Catalog of the personal intro requests a village can offer. */
public enum VillageIntroRequestType {
	REPAIR_TIMBER("repair_timber", 16),
	PATH_STONE("path_stone", 16),
	HARVEST_HELP("harvest_help", 8);
	public static final int CATALOG_REVISION = 1;
	private final String id;
	private final int target;
	VillageIntroRequestType(String id, int target) { this.id = id; this.target = target; }
	public String id() { return this.id; }
	public int target() { return this.target; }
	/**
	 * REPAIR_TIMBER is 1, PATH_STONE is 2 and HARVEST_HELP is 4.
	 */
	int bit() { return 1 << this.ordinal(); }
	/**
	 * Returns null for an unknown or empty id, which callers treat as "no request".
	 */
	static VillageIntroRequestType fromId(String raw) {
		for (VillageIntroRequestType type : values())
			if (type.id.equals(raw)) return type;
		return null;
	}
}
