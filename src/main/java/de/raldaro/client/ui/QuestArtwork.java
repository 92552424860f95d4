/*
 * Chooses a banner illustration (a Motif) for a quest, and works out which part of each artwork
 * texture holds the picture. A static initializer fills two lookup tables once: one is keyed by
 * the translation keys of quest titles and village requests, the other by quest ids in several
 * spellings. Both tables are then frozen as immutable maps. forQuest tries the id table first and
 * otherwise searches the title Component, so callers that only have a title can still get a match.
 * contentArea works from the texture path alone, so it applies to any Identifier that Motif
 * builds.
 */
package de.raldaro.client.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

public final class QuestArtwork {
	/**
	 * Each constant's key names its texture files; every constant shown passes true for
	 * illustrated, while the one-argument constructor would default it to false.
	 */
	public enum Motif {
		VILLAGE_HOME("village_home", true), FIELDS("fields_harvest", true), BAKEHOUSE("bakehouse", true),
		WORKSHOP("carpenter", true), MINE("mine_ore", true), FORGE("forge", true), PASTURE("pasture_shepherd", true),
		COMPANION("animal_companion", true), APIARY("apiary", true), FISHING("river_fish", true),
		MARKET("market_trade", true), CARAVAN("caravan_road", true), ARCHIVE("archive_knowledge", true),
		PROJECTS("village_projects", true), COUNCIL("diplomacy_council", true), WAYSHRINE("wayshrine_exploration", true),
		WATCH("night_watch", true), RELIC("relic_discovery", true), NETHER("nether_pass", true), END("end_gate", true),
		SILENT_FORGE("silent_forge", true), FAILING_HARVEST("failing_harvest", true);

		private final String key;
		private final boolean illustrated;

		Motif(String key) { this(key, false); }

		Motif(String key, boolean illustrated) {
			this.key = key;
			this.illustrated = illustrated;
		}

		public String key() { return key; }
		public boolean hasIllustration() { return illustrated; }
		public Identifier smallTexture() { return texture("64x24"); }
		public Identifier largeTexture() { return texture("192x72"); }

		/**
		 * Builds village-quest:textures/gui/artwork/<key>_<size>.png, so MINE at the small size
		 * gives mine_ore_64x24.png; contentArea relies on these exact file-name suffixes to pick
		 * the size and the top offset.
		 */
		private Identifier texture(String size) {
			return Identifier.fromNamespaceAndPath("village-quest",
					"textures/gui/artwork/" + key + "_" + size + ".png");
		}
	}

	/**
	 * Gives the texture's full size and the sub-rectangle (x, y, width, height) that holds the
	 * picture, all in texture pixels.
	 */
	public record ContentArea(int textureWidth, int textureHeight, int x, int y, int width, int height) {}

	/**
	 * Any path not ending in _64x24.png is treated as the 192x72 size, including a path that
	 * matches neither size; the top offset trims blank rows above the picture while the bottom
	 * edge stays fixed.
	 */
	public static ContentArea contentArea(Identifier image) {
		final var path = image.getPath();
		// Full-size friend illustrations use the whole texture as content.
		if (path.endsWith("/friends_herbs.png") || path.endsWith("/friends_coastal_signals.png")
				|| path.endsWith("/friends_golem_repair.png") || path.endsWith("/raphael_harp.png")) {
			return new ContentArea(768, 288, 0, 0, 768, 288);
		}
		final var small = path.endsWith("_64x24.png");
		final int width = small ? 64 : 192;
		final int height = small ? 24 : 72;
		// Only the file name after the last slash is matched below, so the directory part never
		// changes the offset.
		final var name = path.substring(path.lastIndexOf('/') + 1);
		final int top;
		if (small) {
			top = switch (name) {
				case "market_trade_64x24.png" -> 1;
				case "mine_ore_64x24.png", "archive_knowledge_64x24.png" -> 2;
				case "forge_64x24.png", "river_fish_64x24.png" -> 3;
				default -> 0;
			};
		} else {
			top = switch (name) {
				case "mine_ore_192x72.png" -> 2;
				case "fields_harvest_192x72.png", "market_trade_192x72.png", "animal_companion_192x72.png",
					"failing_harvest_192x72.png" -> 4;
				case "pasture_shepherd_192x72.png", "river_fish_192x72.png" -> 5;
				case "archive_knowledge_192x72.png" -> 6;
				default -> 0;
			};
		}
		// For example, fields_harvest_192x72.png gives top 4 and so ContentArea(192, 72, 0, 4,
		// 192, 68); an unlisted name keeps top 0 and the full height.
		return new ContentArea(width, height, 0, top, width, height - top);
	}

	/**
	 * Maps the translation key of a quest title or village request to its motif; find reads it
	 * when matching components.
	 */
	private final static Map<String, Motif> TITLES;
	/**
	 * Maps a quest id to its motif in every spelling registered below (underscore, colon, bare and
	 * prefixed forms); forQuest consults it before any title search.
	 */
	private final static Map<String, Motif> IDS;
	static {
		final Map<String, Motif> titles = new HashMap<>();
		final Map<String, Motif> ids = new HashMap<>();
		// Each bind call registers both a title key and an id, so daily plus honey gives
		// quest.village-quest.daily.honey.title and daily_honey, both mapped to APIARY.
		bind(titles, ids, "daily", Motif.APIARY, "honey");
		bind(titles, ids, "daily", Motif.COMPANION, "pet_collar");
		bind(titles, ids, "daily", Motif.BAKEHOUSE, "wheat", "potato");
		bind(titles, ids, "daily", Motif.WORKSHOP, "wood");
		bind(titles, ids, "daily", Motif.MINE, "coal");
		bind(titles, ids, "daily", Motif.PASTURE, "wool", "stall");
		bind(titles, ids, "daily", Motif.FISHING, "river");
		bind(titles, ids, "daily", Motif.FIELDS, "autumn");
		bind(titles, ids, "daily", Motif.FORGE, "smelt");
		bind(titles, ids, "daily", Motif.MARKET, "trade", "market_rounds");
		bind(titles, ids, "daily", Motif.WATCH, "zombie_cull", "skeleton_patrol", "spider_sweep", "creeper_watch");
		bind(titles, ids, "weekly", Motif.FIELDS, "harvest");
		bind(titles, ids, "weekly", Motif.BAKEHOUSE, "bakehouse");
		bind(titles, ids, "weekly", Motif.FORGE, "smith");
		bind(titles, ids, "weekly", Motif.PASTURE, "pasture");
		bind(titles, ids, "weekly", Motif.MARKET, "market");
		bind(titles, ids, "weekly", Motif.WATCH, "nightwatch", "roadwarden");
		bind(titles, ids, "story", Motif.FAILING_HARVEST, "failing_harvest");
		bind(titles, ids, "story", Motif.SILENT_FORGE, "silent_forge");
		bind(titles, ids, "story", Motif.CARAVAN, "market_road_troubles", "shadows_on_the_trade_road",
				"the_empty_caravan");
		bind(titles, ids, "story", Motif.PASTURE, "restless_pens");
		bind(titles, ids, "story", Motif.WAYSHRINE, "shrines_between_roads");
		bind(titles, ids, "story", Motif.WATCH, "night_bells");
		bind(titles, ids, "story", Motif.PROJECTS, "living_kingdoms");
		bind(titles, ids, "story", Motif.RELIC, "artifact_journey");
		bind(titles, ids, "special", Motif.RELIC, "shards");
		bind(titles, ids, "special", Motif.MARKET, "merchant");
		bind(titles, ids, "special", Motif.PASTURE, "flute");
		bind(titles, ids, "special", Motif.APIARY, "apiary_smoker");
		bind(titles, ids, "special", Motif.WAYSHRINE, "surveyor_compass", "surveyor_compass_biomes");
		bind(titles, ids, "pilgrim.contract", Motif.WAYSHRINE, "roadmarks_for_the_compass");
		bind(titles, ids, "pilgrim.contract", Motif.WATCH, "quench_for_the_hall", "wool_before_rain",
				"tracks_in_the_dark", "fangs_by_the_hedgerow");
		bind(titles, ids, "pilgrim.contract", Motif.NETHER, "ash_on_the_pass", "smoke_over_blackstone");
		bind(titles, ids, "pilgrim.contract", Motif.END, "stillness_beyond_the_gate");

		// dailyNames and dailyTitles are parallel arrays matched by index, so both must keep the
		// same length and order.
		final var dailyNames = new String[] {"HONEY", "PET_COLLAR", "WHEAT_HARVEST", "POTATO_HARVEST", "WOODCUTTING",
				"COAL_MINING", "WOOL_WEAVING", "RIVER_MEAL", "AUTUMN_HARVEST", "SMITH_SMELTING", "STALL_NEW_LIFE",
				"VILLAGE_TRADING", "MARKET_ROUNDS", "ZOMBIE_CULL", "SKELETON_PATROL", "SPIDER_SWEEP", "CREEPER_WATCH"};
		final var dailyTitles = new String[] {"honey", "pet_collar", "wheat", "potato", "wood", "coal", "wool",
				"river", "autumn", "smelt", "stall", "trade", "market_rounds", "zombie_cull", "skeleton_patrol",
				"spider_sweep", "creeper_watch"};
		// The motif is read back from titles, so this loop must run after the daily bind calls; a
		// title key missing there would store a null value, which Map.copyOf rejects when the
		// tables are frozen.
		for (var i = 0; i < dailyNames.length; i++) {
			ids.put("daily_first_" + dailyNames[i], titles.get("quest.village-quest.daily." + dailyTitles[i] + ".title"));
			ids.put("daily:" + dailyNames[i], titles.get("quest.village-quest.daily." + dailyTitles[i] + ".title"));
		}
		ids.put("weekly:HARVEST_FOR_VILLAGE", Motif.FIELDS);
		ids.put("weekly:BAKEHOUSE_STOCK", Motif.BAKEHOUSE);
		ids.put("weekly:SMITH_WEEK", Motif.FORGE);
		ids.put("weekly:STALL_AND_PASTURE", Motif.PASTURE);
		ids.put("weekly:MARKET_WEEK", Motif.MARKET);
		ids.put("weekly:NIGHT_WATCH", Motif.WATCH);
		ids.put("weekly:ROAD_WARDEN", Motif.WATCH);

		// Mirror story_ and pilgrim_ ids under their colon-separated form.
		for (final var entry : Map.copyOf(ids).entrySet()) {
			// substring(6) and substring(8) drop the prefix, so story_night_bells also becomes
			// story:night_bells; the loop walks a snapshot because it adds to ids while iterating.
			if (entry.getKey().startsWith("story_")) ids.put("story:" + entry.getKey().substring(6), entry.getValue());
			if (entry.getKey().startsWith("pilgrim_")) ids.put("pilgrim:" + entry.getKey().substring(8), entry.getValue());
		}
		ids.put("intro", Motif.VILLAGE_HOME);
		ids.put("concord", Motif.COUNCIL);
		titles.put("screen.village-quest.notice_journey.welcome", Motif.VILLAGE_HOME);
		// village adds text.village-quest.village_request.<name> keys only, so granary_bread maps
		// to BAKEHOUSE with no id form.
		village(titles, Motif.FIELDS, "granary_seed", "granary_wheat", "granary_potatoes");
		village(titles, Motif.BAKEHOUSE, "granary_bread");
		village(titles, Motif.FORGE, "forge_coal", "forge_iron", "forge_copper", "forge_stone_bricks");
		village(titles, Motif.PASTURE, "pasture_fodder", "pasture_wool", "pasture_leather", "pasture_eggs");
		village(titles, Motif.APIARY, "apiary_flowers", "apiary_honey", "apiary_honeycomb", "apiary_candles");
		village(titles, Motif.ARCHIVE, "archive_paper", "archive_books", "archive_ink", "archive_feathers");
		titles.put("quest.village-quest.guild_town.story.shared_table.title", Motif.BAKEHOUSE);
		titles.put("quest.village-quest.guild_town.story.sparks_for_the_road.title", Motif.FORGE);
		titles.put("quest.village-quest.guild_town.story.long_drive.title", Motif.PASTURE);
		titles.put("quest.village-quest.guild_town.story.lanterns_in_bloom.title", Motif.APIARY);
		titles.put("quest.village-quest.guild_town.story.ink_between_villages.title", Motif.ARCHIVE);
		// Guild town afterstories, one motif per village type.
		final var afterVillages = new String[] {"granary", "forge", "pasture", "apiary", "archive"};
		final var afterMotifs = new Motif[] {Motif.BAKEHOUSE, Motif.FORGE, Motif.PASTURE, Motif.APIARY, Motif.ARCHIVE};
		// Index i pairs a village type with its motif, so granary gives the granary afterstory
		// title key with BAKEHOUSE.
		for (var i = 0; i < afterVillages.length; i++) {
			titles.put("quest.village-quest.guild_town.afterstory." + afterVillages[i] + ".title", afterMotifs[i]);
		}
		ids.put("special_smoker", Motif.APIARY);
		ids.put("special_shard_relic", Motif.RELIC);
		ids.put("special_merchant_seal", Motif.MARKET);
		ids.put("special_shepherd_flute", Motif.PASTURE);
		// Both tables become immutable copies, so no lookup can change them after class
		// initialization.
		TITLES = Map.copyOf(titles);
		IDS = Map.copyOf(ids);
	}

	private QuestArtwork() {}

	private static void village(final Map<String, Motif> titles, final Motif motif, final String... names) {
		for (final var name : names) {
			titles.put("text.village-quest.village_request." + name, motif);
		}
	}

	/**
	 * Names are joined to the category unchanged, so pilgrim.contract produces
	 * quest.village-quest.pilgrim.contract.ash_on_the_pass.title and the id
	 * pilgrim.contract_ash_on_the_pass.
	 */
	private static void bind(final Map<String, Motif> titles, final Map<String, Motif> ids, final String category,
		final Motif motif, final String... names) {
		for (final var name : names) {
			titles.put("quest.village-quest." + category + "." + name + ".title", motif);
			ids.put(category + "_" + name, motif);
			// Pilgrim contracts are also looked up by their bare id and a pilgrim_ prefix.
			if (category.equals("pilgrim.contract")) {
				ids.put(name, motif);
				ids.put("pilgrim_" + name, motif);
			}
		}
	}

	/**
	 * A null or unknown id falls through to the title search; a known id wins even if the title
	 * would match a different motif.
	 */
	public static Optional<Motif> forQuest(final String id, final Component title) {
		final var known = id == null ? null : IDS.get(id);
		return known != null ? Optional.of(known) : forComponent(title);
	}

	public static Optional<Motif> forComponent(final Component component) {
		return Optional.ofNullable(find(component, 0));
	}

	/**
	 * Depth-first search that checks a translatable key, then its Component arguments, then the
	 * siblings, and returns the first non-null motif.
	 */
	private static Motif find(final Component component, final int depth) {
		// The depth cap ends the recursion after thirteen nesting levels, so very deep or cyclic
		// component trees end with no match instead of overflowing the stack.
		if (component == null || depth > 12) return null;
		if (component.getContents() instanceof TranslatableContents translated) {
			final var key = translated.getKey();
			final var direct = TITLES.get(key);
			if (direct != null) return direct;
			// Chapter titles fall back to their story's title key, so
			// quest.village-quest.story.failing_harvest.chapter_2.title is looked up as
			// quest.village-quest.story.failing_harvest.title and gives FAILING_HARVEST.
			if (key.startsWith("quest.village-quest.story.") && key.matches(".*\\.chapter_[0-9]+\\.title")) {
				final var story = TITLES.get(key.substring(0, key.indexOf(".chapter_")) + ".title");
				if (story != null) return story;
			}
			// Arguments that are not Components, such as numbers or plain strings, are skipped.
			for (final var argument : translated.getArgs()) {
				if (argument instanceof Component nested) {
					final var result = find(nested, depth + 1);
					if (result != null) return result;
				}
			}
		}
		// Siblings are searched for every component, translatable or not, and each sibling or
		// argument adds one level of depth.
		for (final var sibling : component.getSiblings()) {
			final var result = find(sibling, depth + 1);
			if (result != null) return result;
		}
		return null;
	}
}
