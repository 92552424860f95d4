/*
 * Collects the string keys for story progress, grouped by arc through the stem each value begins
 * with, plus one builder for a chapter-scoped turn-in key. Constants ending in _PREFIX hold values
 * that end in an underscore and become a full key only once a suffix is appended. Several counted
 * keys have a _baseline twin sharing their stem. sharedTurnInConsumed is the only method; it joins
 * this base, the arc id and the chapter index with dots.
 */
package de.raldaro.quest.story;

public final class StoryQuestKeys {
	/**
	 * Base of the dotted key from sharedTurnInConsumed, which always appends an arc part and a
	 * chapter part to it.
	 */
	public static final String SHARED_TURN_IN_CONSUMED = "shared_story_turn_in_consumed";
	/**
	 * Keys of the failing_harvest arc; each value is its constant name in lower case.
	 */
	public static final String FAILING_HARVEST_WHEAT = "failing_harvest_wheat";
	public static final String FAILING_HARVEST_POTATO = "failing_harvest_potato";
	public static final String FAILING_HARVEST_HONEY = "failing_harvest_honey";
	public static final String FAILING_HARVEST_COMB = "failing_harvest_comb";

	public static final String FAILING_HARVEST_BREAD = "failing_harvest_bread";
	/**
	 * Each _baseline constant shares its stem with a counted key, bread here, so renaming one
	 * value of a pair leaves the other on the old stem.
	 */
	public static final String FAILING_HARVEST_BREAD_BASELINE = "failing_harvest_bread_baseline";
	public static final String FAILING_HARVEST_BAKED_POTATO = "failing_harvest_baked_potato";
	public static final String FAILING_HARVEST_TRADES = "failing_harvest_trades";
	public static final String FAILING_HARVEST_EMERALDS = "failing_harvest_emeralds";

	/**
	 * Keys of the silent_forge arc, in blocks: ores and the ingot, crafted tools with baselines,
	 * enchanted books, then the master pieces.
	 */
	public static final String SILENT_FORGE_IRON_ORE = "silent_forge_iron_ore";
	public static final String SILENT_FORGE_COAL_ORE = "silent_forge_coal_ore";
	public static final String SILENT_FORGE_REDSTONE_ORE = "silent_forge_redstone_ore";
	public static final String SILENT_FORGE_GOLD_ORE = "silent_forge_gold_ore";
	public static final String SILENT_FORGE_DIAMOND_ORE = "silent_forge_diamond_ore";
	public static final String SILENT_FORGE_IRON_INGOT = "silent_forge_iron_ingot";

	/**
	 * Four crafted keys, then four baselines in the same order: pickaxe, bucket, shears, shield.
	 */
	public static final String SILENT_FORGE_PICKAXE_CRAFTED = "silent_forge_pickaxe_crafted";
	public static final String SILENT_FORGE_BUCKET_CRAFTED = "silent_forge_bucket_crafted";
	public static final String SILENT_FORGE_SHEARS_CRAFTED = "silent_forge_shears_crafted";
	public static final String SILENT_FORGE_SHIELD_CRAFTED = "silent_forge_shield_crafted";
	public static final String SILENT_FORGE_PICKAXE_BASELINE = "silent_forge_pickaxe_baseline";
	public static final String SILENT_FORGE_BUCKET_BASELINE = "silent_forge_bucket_baseline";
	public static final String SILENT_FORGE_SHEARS_BASELINE = "silent_forge_shears_baseline";
	public static final String SILENT_FORGE_SHIELD_BASELINE = "silent_forge_shield_baseline";

	public static final String SILENT_FORGE_SHARPNESS_BOOK = "silent_forge_sharpness_book";
	public static final String SILENT_FORGE_FIRE_PROTECTION_BOOK = "silent_forge_fire_protection_book";
	public static final String SILENT_FORGE_PROTECTION_BOOK = "silent_forge_protection_book";
	public static final String SILENT_FORGE_BLAST_PROTECTION_BOOK = "silent_forge_blast_protection_book";
	public static final String SILENT_FORGE_PROJECTILE_PROTECTION_BOOK = "silent_forge_projectile_protection_book";
	/**
	 * The only key in this block whose value does not end in _book.
	 */
	public static final String SILENT_FORGE_BOOK_MIGRATION = "silent_forge_book_migration";

	/**
	 * Three keys per master piece, crafted, baseline and bare, across edge, helm, chest, legs and
	 * boots: fifteen keys in all.
	 */
	public static final String SILENT_FORGE_MASTER_EDGE_CRAFTED = "silent_forge_master_edge_crafted";
	public static final String SILENT_FORGE_MASTER_HELM_CRAFTED = "silent_forge_master_helm_crafted";
	public static final String SILENT_FORGE_MASTER_CHEST_CRAFTED = "silent_forge_master_chest_crafted";
	public static final String SILENT_FORGE_MASTER_LEGS_CRAFTED = "silent_forge_master_legs_crafted";
	public static final String SILENT_FORGE_MASTER_BOOTS_CRAFTED = "silent_forge_master_boots_crafted";
	public static final String SILENT_FORGE_MASTER_EDGE_BASELINE = "silent_forge_master_edge_baseline";
	public static final String SILENT_FORGE_MASTER_HELM_BASELINE = "silent_forge_master_helm_baseline";
	public static final String SILENT_FORGE_MASTER_CHEST_BASELINE = "silent_forge_master_chest_baseline";
	public static final String SILENT_FORGE_MASTER_LEGS_BASELINE = "silent_forge_master_legs_baseline";
	public static final String SILENT_FORGE_MASTER_BOOTS_BASELINE = "silent_forge_master_boots_baseline";
	public static final String SILENT_FORGE_MASTER_EDGE = "silent_forge_master_edge";
	public static final String SILENT_FORGE_MASTER_HELM = "silent_forge_master_helm";
	public static final String SILENT_FORGE_MASTER_CHEST = "silent_forge_master_chest";
	public static final String SILENT_FORGE_MASTER_LEGS = "silent_forge_master_legs";
	public static final String SILENT_FORGE_MASTER_BOOTS = "silent_forge_master_boots";
	/**
	 * Keys of the market_road arc, including six profession keys from toolsmith to librarian.
	 */
	public static final String MARKET_ROAD_EMERALDS = "market_road_emeralds";
	public static final String MARKET_ROAD_PAPER_CRAFTED = "market_road_paper_crafted";
	public static final String MARKET_ROAD_PAPER_BASELINE = "market_road_paper_baseline";
	public static final String MARKET_ROAD_BOOK_CRAFTED = "market_road_book_crafted";
	public static final String MARKET_ROAD_BOOK_BASELINE = "market_road_book_baseline";
	public static final String MARKET_ROAD_TRADES = "market_road_trades";
	public static final String MARKET_ROAD_TOOLSMITH = "market_road_toolsmith";
	public static final String MARKET_ROAD_WEAPONSMITH = "market_road_weaponsmith";
	public static final String MARKET_ROAD_FARMER = "market_road_farmer";
	public static final String MARKET_ROAD_FISHERMAN = "market_road_fisherman";
	public static final String MARKET_ROAD_SHEPHERD = "market_road_shepherd";
	public static final String MARKET_ROAD_LIBRARIAN = "market_road_librarian";
	public static final String MARKET_ROAD_VILLAGERS = "market_road_villagers";
	/**
	 * The value ends in an underscore; appending a suffix such as x gives market_road_gathered_x.
	 */
	public static final String MARKET_ROAD_GATHERED_PREFIX = "market_road_gathered_";
	public static final String MARKET_ROAD_BELL = "market_road_bell";
	/**
	 * Keys of the restless_pens arc; of these, only RIDE has a baseline twin.
	 */
	public static final String RESTLESS_PENS_BREEDS = "restless_pens_breeds";
	public static final String RESTLESS_PENS_SHEARS = "restless_pens_shears";
	public static final String RESTLESS_PENS_RIDE = "restless_pens_ride";
	public static final String RESTLESS_PENS_RIDE_BASELINE = "restless_pens_ride_baseline";
	public static final String RESTLESS_PENS_CALL = "restless_pens_call";
	/**
	 * Keys of the night_bells arc: mob keys first, then raid, mode and peaceful entries.
	 */
	public static final String NIGHT_BELLS_ZOMBIES = "night_bells_zombies";
	public static final String NIGHT_BELLS_SKELETONS = "night_bells_skeletons";
	public static final String NIGHT_BELLS_SPIDERS = "night_bells_spiders";
	public static final String NIGHT_BELLS_HOSTILES = "night_bells_hostiles";
	public static final String NIGHT_BELLS_CREEPERS = "night_bells_creepers";

	public static final String NIGHT_BELLS_RAID_WON = "night_bells_raid_won";

	public static final String NIGHT_BELLS_RAID_WAIT_FOR_FRESH = "night_bells_raid_wait_for_fresh";
	/**
	 * The mode prefix and the peaceful marker prefix below both end in an underscore for an
	 * appended suffix.
	 */
	public static final String NIGHT_BELLS_MODE_PREFIX = "night_bells_mode_";
	public static final String NIGHT_BELLS_PEACEFUL_BELL = "night_bells_peaceful_bell";
	public static final String NIGHT_BELLS_PEACEFUL_MARKER_PREFIX = "night_bells_peaceful_marker_";
	public static final String NIGHT_BELLS_PEACEFUL_GUARDIAN = "night_bells_peaceful_guardian";
	public static final String NIGHT_BELLS_PEACEFUL_CONFIRMED = "night_bells_peaceful_confirmed";
	/**
	 * These three names leave out the peaceful segment that their values carry, so matching values
	 * by night_bells_peaceful_ also finds them.
	 */
	public static final String NIGHT_BELLS_VILLAGE_BOUND = "night_bells_peaceful_village_bound";
	public static final String NIGHT_BELLS_VILLAGE_X = "night_bells_peaceful_village_x";
	public static final String NIGHT_BELLS_VILLAGE_Z = "night_bells_peaceful_village_z";
	/**
	 * Keys of the shadows arc, with four prefixes for per-villager and per-village entries across
	 * the home and remote villages.
	 */
	public static final String SHADOWS_HOME_VILLAGERS = "shadows_home_villagers";
	public static final String SHADOWS_HOME_VILLAGE_X = "shadows_home_village_x";
	public static final String SHADOWS_HOME_VILLAGE_Z = "shadows_home_village_z";
	public static final String SHADOWS_HOME_VILLAGER_PREFIX = "shadows_home_villager_";
	public static final String SHADOWS_REMOTE_VILLAGES = "shadows_remote_villages";
	public static final String SHADOWS_REMOTE_VILLAGE_DONE_PREFIX = "shadows_remote_village_done_";
	public static final String SHADOWS_REMOTE_VILLAGE_TALKS_PREFIX = "shadows_remote_village_talks_";
	public static final String SHADOWS_REMOTE_VILLAGER_PREFIX = "shadows_remote_villager_";
	public static final String SHADOWS_TOOLSMITH_CALIBRATED = "shadows_toolsmith_calibrated";
	/**
	 * The rescue target has day, X and Z keys plus a kind, while the final target below stores
	 * only a day.
	 */
	public static final String SHADOWS_RESCUE_TARGET_DAY = "shadows_rescue_target_day";
	public static final String SHADOWS_RESCUE_TARGET_X = "shadows_rescue_target_x";
	public static final String SHADOWS_RESCUE_TARGET_Z = "shadows_rescue_target_z";
	public static final String SHADOWS_RESCUE_KIND = "shadows_rescue_kind";
	public static final String SHADOWS_FIRST_SIGNAL_WINS = "shadows_first_signal_wins";
	public static final String SHADOWS_HOLDING_WINS = "shadows_holding_wins";
	public static final String SHADOWS_LETTER_RECEIVED = "shadows_letter_received";
	public static final String SHADOWS_FINAL_TARGET_DAY = "shadows_final_target_day";
	public static final String SHADOWS_FINAL_WON = "shadows_final_won";
	public static final String SHADOWS_OBJECTIVE_MODE = "shadows_objective_mode";
	/**
	 * Keys of the empty_caravan arc: an X and Z target, one witness prefix and two choice keys,
	 * amnesty and justice.
	 */
	public static final String EMPTY_CARAVAN_TARGET_X = "empty_caravan_target_x";
	public static final String EMPTY_CARAVAN_TARGET_Z = "empty_caravan_target_z";
	public static final String EMPTY_CARAVAN_SITE_FOUND = "empty_caravan_site_found";
	public static final String EMPTY_CARAVAN_CLUES = "empty_caravan_clues";
	public static final String EMPTY_CARAVAN_WITNESSES = "empty_caravan_witnesses";
	public static final String EMPTY_CARAVAN_WITNESS_PREFIX = "empty_caravan_witness_";
	public static final String EMPTY_CARAVAN_CHOICE_AMNESTY = "empty_caravan_choice_amnesty";
	public static final String EMPTY_CARAVAN_CHOICE_JUSTICE = "empty_caravan_choice_justice";

	public static final String EMPTY_CARAVAN_BAIT_STATE = "empty_caravan_bait_state";
	public static final String EMPTY_CARAVAN_OBJECTIVE_MODE = "empty_caravan_objective_mode";
	public static final String EMPTY_CARAVAN_PEACEFUL_CHECKPOINTS = "empty_caravan_peaceful_checkpoints";
	public static final String EMPTY_CARAVAN_PEACEFUL_SUPPLIES = "empty_caravan_peaceful_supplies";
	/**
	 * Keys of the shrines arc; of all the targets here, only this one also has a Y key, listed
	 * after Z.
	 */
	public static final String SHRINES_VILLAGES_INSPECTED = "shrines_villages_inspected";
	public static final String SHRINES_INSPECTED_PREFIX = "shrines_inspected_";
	public static final String SHRINES_CORE_RECOVERED = "shrines_core_recovered";
	public static final String SHRINES_TARGET_X = "shrines_target_x";
	public static final String SHRINES_TARGET_Z = "shrines_target_z";
	public static final String SHRINES_TARGET_Y = "shrines_target_y";
	public static final String SHRINES_RUIN_PLACED = "shrines_ruin_placed";
	public static final String SHRINES_RUIN_SEARCH_ACTIVE = "shrines_ruin_search_active";
	public static final String SHRINES_CRAFTSPEOPLE = "shrines_craftspeople";
	/**
	 * The two shrine prefixes, inspected and craftsperson, each end in an underscore for an
	 * appended suffix.
	 */
	public static final String SHRINES_CRAFTSPERSON_PREFIX = "shrines_craftsperson_";
	public static final String SHRINES_ACTIVATED = "shrines_activated";
	public static final String SHRINES_TRUSTED_VILLAGES = "shrines_trusted_villages";
	public static final String SHRINES_RELAY_READY = "shrines_relay_ready";
	public static final String SHRINES_RELAY_CONTRACT_BASELINE = "shrines_relay_contract_baseline";
	public static final String SHRINES_RELAY_SUCCESS_BASELINE = "shrines_relay_success_baseline";

	/**
	 * The private constructor keeps code outside this class from creating instances of this holder
	 * of constants and a static helper.
	 */
	private StoryQuestKeys() {
	}





	/**
	 * A null arc becomes the segment invalid, and a negative chapter is clamped to 0. Example: an
	 * arc whose id is a, at chapter 2, gives shared_story_turn_in_consumed.a.2; a null arc at
	 * chapter -3 gives shared_story_turn_in_consumed.invalid.0.
	 */
	public static String sharedTurnInConsumed(StoryArcType arcType, int chapterIndex) {
		return SHARED_TURN_IN_CONSUMED + "." + (arcType == null ? "invalid" : arcType.id()) + "." + Math.max(0, chapterIndex);
	}
}
