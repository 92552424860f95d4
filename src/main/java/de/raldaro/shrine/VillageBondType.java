package de.raldaro.shrine;

import java.util.Locale;

/** Kind of village a bond is held with; each kind has its own market goods and trader offers. */
public enum VillageBondType {
	/**
	 * Slots store ordinal + 1, and establish() picks a type by hash modulo the count, so
	 * reordering or adding constants changes stored and derived types.
	 */
	GRANARY, FORGE, PASTURE, APIARY, ARCHIVE;

	/** Stored form of the type, e.g. "granary". */
	public String key() { return this.name().toLowerCase(Locale.ROOT); }

	/**
	 * Reads a stored type in any letter case; unknown or null names give null. Callers that must
	 * write back the exact stored text compare it with key() again.
	 */
	public static VillageBondType byName(String raw) {
		if (raw == null) return null;
		for (VillageBondType type : values())
			if (type.name().equalsIgnoreCase(raw)) return type;
		return null;
	}
}
