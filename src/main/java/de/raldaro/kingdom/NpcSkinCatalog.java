/*
 * Lists the bundled skin files that synthetic NPCs can wear, named without file extension. Some
 * entries carry a living_kingdoms/ or ambient/ prefix and others have none, so each string has to
 * be used exactly as written.
 */
package de.raldaro.kingdom;

import java.util.List;

/** Bundled skin files for synthetic entities. */
public final class NpcSkinCatalog {
	private NpcSkinCatalog() {}

	/**
	 * Caravan skins without a prefix follow caravan_<colour>_<role> for five colours (burgundy,
	 * forest, neutral, ochre, violet) and four roles (courier, guard, master, trader);
	 * living_kingdoms/caravan_f_01 stands apart. The list is immutable and ordered, so appending
	 * new entries leaves the position of every existing entry unchanged.
	 */
	public static final List<String> FILES = List.of(
		"living_kingdoms/leader_speaker_m",
		"living_kingdoms/leader_speaker_f",
		"living_kingdoms/leader_mayor_m",
		"living_kingdoms/leader_mayor_f",
		"living_kingdoms/tavern_keeper_m",
		"living_kingdoms/tavern_keeper_f",
		"living_kingdoms/warehouse_keeper_m",
		"living_kingdoms/warehouse_keeper_f",
		"living_kingdoms/merchant_m_01", "living_kingdoms/merchant_m_02",
		"living_kingdoms/merchant_m_03",
		"living_kingdoms/merchant_f_01", "living_kingdoms/merchant_f_02", "living_kingdoms/merchant_f_03",
		"living_kingdoms/guest_lutren", "living_kingdoms/guest_siven",
		"living_kingdoms/guest_marven", "living_kingdoms/guest_ravel",
		"quest_master",
		"pilgrim",
		"traitor",
		"living_kingdoms/caravan_f_01",
		"caravan_burgundy_courier",
		"caravan_burgundy_guard",
		"caravan_burgundy_master",
		"caravan_burgundy_trader",
		"caravan_forest_courier",
		"caravan_forest_guard",
		"caravan_forest_master",
		"caravan_forest_trader",
		"caravan_neutral_courier",
		"caravan_neutral_guard",
		"caravan_neutral_master",
		"caravan_neutral_trader",
		"caravan_ochre_courier",
		"caravan_ochre_guard",
		"caravan_ochre_master",
		"caravan_ochre_trader",
		"caravan_violet_courier",
		"caravan_violet_guard",
		"caravan_violet_master",
		"caravan_violet_trader",
		"ambient/wanderer_hanno",
		"ambient/wanderer_bennet",
		"ambient/wanderer_alva",
		"ambient/nightrunner_ronan",
		"ambient/nightrunner_silas",
		"ambient/nightrunner_enna");
}
