package de.raldaro.shrine;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** How far a player's bond with a village has grown; the id is what market prices and saves use. */
public enum VillageBondLevel {
	/**
	 * Saves and prices use the ordinal as the level id, so reordering or inserting constants
	 * changes what stored levels mean.
	 */
	KNOWN, TRUSTED, ALLIED;

	/** 0 for KNOWN, 1 for TRUSTED, 2 for ALLIED. */
	public int id() { return this.ordinal(); }

	public Component label() {
		return Component.translatable("text.village-quest.bond.level." + this.name().toLowerCase(Locale.ROOT));
	}
}
