/*
 * Runs the server side of three guest friend questlines, "simon", "lutte" and "marius", whose
 * stages (3 meaning finished) and counters live in the player's FriendsQuestProgress inside
 * QuestState. Talking to a tavern guest opens the friends UI. When the client cannot receive the
 * friends payload, the guest speaks in chat instead, with clickable "/vq friends <npc> <action>"
 * lines that return through command(). command() re-checks the NPC, the inn and the distance
 * before it accepts, claims or runs a guest-specific action. onServerTick applies the weather
 * tonic on every tick, and once per second it advances walking, biome, coastal-survey and raid
 * progress for online players. Turn-ins queue reward items before they mark a stage complete, and
 * PersonalResetReceipts records which stages were already paid, so replays after a personal reset
 * skip the payout.
 */
package de.raldaro.quest.special;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.kingdom.KingdomNpcService;
import de.raldaro.kingdom.KingdomPersonRegistry;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.kingdom.NpcSpeechService;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestRuleText;
import de.raldaro.quest.QuestShortObjective;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.registry.ModItems;
import de.raldaro.reward.PlayerRewardState;
import de.raldaro.reward.RewardItems;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.VillageLifeState;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FriendsQuestService {
	private FriendsQuestService() {
	}

	/**
	 * Builds a new view over the player's QuestState data on every call, so callers must still
	 * mark QuestState dirty, directly or through changed(), after writing through it.
	 */
	public static FriendsQuestProgress progress(ServerLevel world, UUID player) {
		return new FriendsQuestProgress(QuestState.get(world.getServer()).getPlayerData(player));
	}

	/**
	 * Prefixes every key, so tr("lutte.replace") looks up
	 * "quest.village-quest.friends.lutte.replace".
	 */
	public static MutableComponent tr(String suffix, Object... arguments) {
		return QuestRuleText.translate("quest.village-quest.friends." + suffix, arguments);
	}

	private static int stat(ServerPlayer player, Identifier id) {
		return DailyQuestService.getCustomStat(player, id);
	}

	/**
	 * Call after any progress edit the player can see: it marks the saved state dirty and then
	 * redraws the quest book, the tracker and an open quest master screen.
	 */
	public static void changed(ServerLevel world, ServerPlayer player) {
		QuestState.get(world.getServer()).setDirty();
		QuestBookHelper.refreshQuestBook(world, player);
		QuestTrackerService.refresh(world, player);
		QuestMasterUiService.refreshIfOpen(world, player);
	}

	/**
	 * Guest index 0 is Lutte, 1 is Simon and 2 is Marius; any other index returns before anything
	 * is recorded.
	 */
	public static void talk(ServerLevel world, ServerPlayer player, KingdomNpcEntity npc,
			KingdomPersonRegistry.View person, String visit) {
		String who = person.guest() == 1 ? "simon" : person.guest() == 0 ? "lutte"
				: person.guest() == 2 ? "marius" : "";
		if (who.isEmpty()) {
			return;
		}
		var p = progress(world, player.getUUID());
		p.number(who + ".met", 1);
		// Simon's herb trade is re-rolled only once he is finished and only when the visit token
		// differs from the stored simon.lastVisit; the roll argument is 0 to 3.
		if (who.equals("simon") && p.stage(who) == 3 && !visit.equals(p.text("simon.lastVisit"))) {
			p.rollHerbs(visit, world.getRandom().nextInt(4));
		}
		if (who.equals("simon")) {
			p.text("simon.currentVisit", visit);
		}
		QuestState.get(world.getServer()).setDirty();
		FriendsQuestUiService.open(world, player, npc, visit);
		// A client that accepts the View payload is served by the UI opened above, so the chat
		// fallback below only runs for clients without it.
		if (ServerPlayNetworking.canSend(player, FriendsQuestPayloads.View.ID)) {
			return;
		}
		int stage = p.stage(who);
		// Only used while stage < 3, so it names the next quest, e.g. stage 0 gives "simon.1".
		String quest = who + "." + Math.min(3, stage + 1);
		var line = dialogue(world, p, who);
		NpcSpeechService.privateLine(player, npc, line);
		// Picks the replacement message: "pending" while a replacement is due; otherwise
		// "expensive" once two or more replacements were made, else the plain text.
		if (who.equals("lutte") && p.active(who) && stage == 1 && !LutteCoastalQuest.hasMap(player, p)) {
			player.sendSystemMessage(tr(p.text("lutte.replacementDue").isBlank() ? p.number("lutte.replacements") >= 2
					? "lutte.replace.expensive" : "lutte.replace" : "lutte.replace.pending"), false);
			choice(player, npc, "replace", "lutte.replace.button");
		}
		// Same conditions that command() re-checks for "survey": the search cursor reached 8192
		// with fewer than 3 targets found.
		if (who.equals("lutte") && p.active(who) && stage == 1 && p.number("lutte.cursor") >= 8192
				&& p.number("lutte.targets") < 3) {
			choice(player, npc, "survey", "lutte.survey.button");
		}
		if (who.equals("marius") && p.active(who) && stage == 2 && !MariusQuestService.peaceful(world)) {
			// Raid buttons are hidden while the raid is running (phase 2) or after a victory was
			// recorded.
			if (p.number("marius.raidPhase") != 2 && p.number("marius.victory") == 0) {
				choice(player, npc, "ready", "marius.ready");
				choice(player, npc, "prepare", "marius.prepare");
			}
			for (var status : MariusQuestService.lines(p)) player.sendSystemMessage(status, false);
		}
		if (stage < 3) {
			player.sendSystemMessage(objective(world, p, who), false);
			// When the receipts show this stage was already paid, the replay notice replaces the
			// reward text.
			player.sendSystemMessage(PersonalResetReceipts.friendPaid(QuestState.get(world.getServer())
					.getPlayerData(player.getUUID()), who, stage)
					? Component.translatable("message.village-quest.personal_reset.replay")
					: tr(quest + ".reward"), false);
			if (who.equals("simon") && stage == 2) {
				player.sendSystemMessage(Component.translatable("item.village-quest.weather_tonic.lore"), false);
			}
			if (who.equals("marius") && stage == 2) {
				player.sendSystemMessage(Component.translatable("item.village-quest.village_watch_seal.lore"), false);
			}
			// The same button runs "claim" for an active quest and "accept" for an inactive one.
			choice(player, npc, p.active(who) ? "claim" : "accept",
					p.active(who) ? "turn_in" : "accept");
		} else if (who.equals("simon") && p.number("simon.herbs") == 1) {
			player.sendSystemMessage(tr("simon.herbs.objective"), false);
			player.sendSystemMessage(Component.translatable("item.village-quest.weather_tonic.lore"), false);
			choice(player, npc, "herbs", "turn_in");
		}
	}

	/**
	 * Builds a gold, clickable chat line whose command carries the NPC's UUID; command() parses
	 * that UUID back from its body argument.
	 */
	private static void choice(ServerPlayer player, KingdomNpcEntity npc, String action, String label) {
		player.sendSystemMessage(tr(label).withStyle(s -> s.withColor(0xe5bc56)
				.withClickEvent(new ClickEvent.RunCommand(
						"/vq friends " + npc.getUUID() + " " + action))), false);
	}

	/**
	 * Returns 1 when an action took effect and 0 otherwise. The checks below repeat the UI's
	 * limits server-side: a living, awake, visible NPC within 8 blocks (squared distance 64), a
	 * guest index of 0 to 2, and an official inn that may continue with the NPC within 8 blocks of
	 * it.
	 */
	public static int command(ServerPlayer player, String body, String action) {
		if (player == null || !player.isAlive() || player.isSpectator()
				|| !(player.level() instanceof ServerLevel world)) return 0;
		UUID id;
		try { id = UUID.fromString(body); } catch (IllegalArgumentException invalid) { return 0; }
		if (!(world.getEntity(id) instanceof KingdomNpcEntity npc) || !npc.isAlive()
				|| npc.isSleeping() || player.distanceToSqr(npc) > 64
				|| !player.hasLineOfSight(npc)) return 0;
		var person = KingdomNpcService.available(world, npc);
		if (person.isEmpty() || person.get().guest() < 0 || person.get().guest() > 2) return 0;
		var v = person.get();
		var state = LivingKingdomsState.get(world.getServer());
		var inn = state.anchors().official(v.village(), BuildingScanner.Role.INN);
		if (inn.isEmpty() || !state.anchors().mayContinue(inn.get().id(),
				world.getServer().overworld().getGameTime())
				|| npc.blockPosition().distSqr(inn.get().position()) > 64) return 0;
		// Must match the index mapping in talk(): 1 Simon, 2 Marius, otherwise Lutte.
		String who = v.guest() == 1 ? "simon" : v.guest() == 2 ? "marius" : "lutte";
		var p = progress(world, player.getUUID());
		// Refreshed on every command for any guest; Simon's stage-2 turn-in later copies this
		// value into simon.finishVisit.
		p.text("simon.currentVisit", v.village() + ":" + state.tavernGuests().visitToken(v.village()));
		// Marius's raid actions are handled before accept and claim; in peaceful mode they only
		// repeat the objective and fail.
		if (who.equals("marius") && p.active(who) && p.stage(who) == 2
				&& (action.equals("ready") || action.equals("prepare"))) {
			if (MariusQuestService.peaceful(world)) {
				player.sendSystemMessage(objective(world, p, who), false);
				return 0;
			}
			if (action.equals("prepare")) {
				// "prepare" resets a raid that is not yet running to phase 0 and clears its due
				// time; during phase 2 nothing changes, yet the reply and the result of 1 are the
				// same.
				if (p.number("marius.raidPhase") != 2) {
					p.number("marius.raidPhase", 0);
					p.text("marius.raidDue", "");
					changed(world, player);
				}
				player.sendSystemMessage(tr("marius.take_time"), false);
				return 1;
			}
			var town = state.village(v.village());
			if (town.isEmpty()) return 0;
			// The raid is placed at the village's anchor X and Z, at the NPC's height.
			return MariusQuestService.schedule(world, player, p, town.get().id(), new BlockPos(
					town.get().legacyKey().anchorX(), npc.blockPosition().getY(),
					town.get().legacyKey().anchorZ())) ? 1 : 0;
		}
		if (who.equals("lutte") && p.active(who) && p.stage(who) == 1) {
			if (action.equals("replace")) {
				boolean result = LutteCoastalQuest.replacement(world, player, p);
				// Saved and refreshed whether or not the replacement succeeded, since it can
				// change state either way.
				changed(world, player);
				return result ? 1 : 0;
			}
			// Restarts the coastal search from the player's current overworld position by moving
			// the origin and resetting the cursor to 0.
			if (action.equals("survey") && p.number("lutte.cursor") >= 8192
					&& p.number("lutte.targets") < 3 && world.dimension() == Level.OVERWORLD) {
				p.number("lutte.origin.x", player.blockPosition().getX());
				p.number("lutte.origin.y", player.blockPosition().getY());
				p.number("lutte.origin.z", player.blockPosition().getZ());
				p.number("lutte.cursor", 0);
				changed(world, player);
				return 1;
			}
		}
		if (action.equals("accept") && p.stage(who) < 3 && !p.active(who)) {
			if (who.equals("lutte")) {
				// Lutte's stage 1 needs the coastal setup to succeed. Stage 2 needs the
				// SILENT_FORGE arc completed and, if that stage is unpaid, a successfully prepared
				// masterpiece reward; prepare is only attempted when the arc is done.
				if (p.stage(who) == 1 && !LutteCoastalQuest.accept(world, player, p)) return 0;
				if (p.stage(who) == 2 && (!StoryQuestService.isCompleted(world, player.getUUID(),
						StoryArcType.SILENT_FORGE) || !PersonalResetReceipts.friendPaid(QuestState.get(
								world.getServer()).getPlayerData(player.getUUID()), "lutte", 2)
						&& !VanillaRewardService.prepare(world, player,
								"friends_lutte", "friends:lutte", "lutte_masterpiece", null, () -> {}))) {
					player.sendSystemMessage(tr("lutte.forge_locked"), false);
					return 0;
				}
			}
			// Hands accept the current walk, sprint and crouch statistics, the same three that
			// onServerTick later passes to walking().
			if (p.accept(who, stat(player, Stats.WALK_ONE_CM), stat(player, Stats.SPRINT_ONE_CM),
					stat(player, Stats.CROUCH_ONE_CM))) {
				// Lutte is still at stage 1 here, so this delivers whatever is waiting in the
				// reward queue right after that acceptance.
				if (who.equals("lutte") && p.stage(who) == 1) {
					VanillaRewardService.deliverItems(world, player);
				}
				QuestTrackerService.enableForAcceptedQuest(world, player);
				changed(world, player);
				player.sendSystemMessage(tr("accepted",
						tr(who + "." + (p.stage(who) + 1) + ".title")), false);
				if (who.equals("marius") && p.stage(who) == 2
						&& !MariusQuestService.peaceful(world)) {
					choice(player, npc, "ready", "marius.ready");
					choice(player, npc, "prepare", "marius.prepare");
				}
				return 1;
			}
		} else if (action.equals("claim") && p.active(who)) {
			// The claim runs only if ready() passes first; any failure in either step ends in
			// "not_ready".
			if (ready(world, player, who) && turnIn(world, player, who)) {
				changed(world, player);
				player.sendSystemMessage(tr("completed"), false);
				return 1;
			}
			player.sendSystemMessage(tr("not_ready"), false);
		} else if (action.equals("herbs") && who.equals("simon") && p.stage(who) == 3
				&& p.number("simon.herbs") == 1) {
			// Trade costs 8 each of dandelion, poppy and fern for one weather tonic. The tonic is
			// queued before the plants are taken, so a full reward queue costs nothing.
			var costs = plants();
			var goods = java.util.List.of(new ItemStack(ModItems.WEATHER_TONIC));
			if (has(player, costs) && enqueue(world, player, goods)) {
				consume(player, costs);
				p.number("simon.herbs", 0);
				changed(world, player);
				VanillaRewardService.deliverItems(world, player);
				return 1;
			}
			player.sendSystemMessage(tr("not_ready"), false);
		}
		return 0;
	}

	private static Map<Item, Integer> plants() {
		return Map.of(Items.DANDELION, 8, Items.POPPY, 8, Items.FERN, 8);
	}

	/**
	 * Sums each item across every main inventory slot before comparing, so stacks of 5 and 3
	 * poppies meet a cost of 8. An empty cost map returns true.
	 */
	public static boolean has(ServerPlayer player, Map<Item, Integer> costs) {
		for (var cost : costs.entrySet()) {
			int count = 0;
			for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
				ItemStack s = player.getInventory().getItem(i);
				if (s.is(cost.getKey())) count += s.getCount();
			}
			if (count < cost.getValue()) return false;
		}
		return true;
	}

	/**
	 * Takes from the lowest slots first until each cost is met, e.g. with 3 and 10 poppies it
	 * takes 3 and then 5. Callers check has() before calling.
	 */
	public static void consume(ServerPlayer player, Map<Item, Integer> costs) {
		for (var cost : costs.entrySet()) {
			int left = cost.getValue();
			for (int i = 0; i < Inventory.INVENTORY_SIZE && left > 0; i++) {
				ItemStack s = player.getInventory().getItem(i);
				if (s.is(cost.getKey())) {
					int take = Math.min(left, s.getCount());
					s.shrink(take);
					left -= take;
				}
			}
		}
		player.getInventory().setChanged();
	}

	/**
	 * Either the whole batch is queued or nothing is: canEnqueue sees the full count before any
	 * encoded stack is appended to the pending list.
	 */
	public static boolean enqueue(ServerLevel world, ServerPlayer player, java.util.List<ItemStack> goods) {
		PlayerRewardState rewards = VanillaRewardService.state(world, player.getUUID());
		if (!rewards.canEnqueue(goods.size())) return false;
		ListTag pending = rewards.pending();
		for (var raw : RewardItems.encode(world, goods)) pending.add(raw.copy());
		rewards.pending(pending);
		QuestState.get(world.getServer()).setDirty();
		return true;
	}

	/**
	 * Marius and Lutte have their own turn-ins; the rest of this method is Simon's. Rewards are
	 * queued first, so a full queue returns false before plants are taken or the stage advances.
	 */
	private static boolean turnIn(ServerLevel world, ServerPlayer player, String who) {
		var p = progress(world, player.getUUID());
		int stage = p.stage(who);
		if (who.equals("marius")) return MariusQuestService.turnIn(world, player, p);
		if (who.equals("lutte")) return turnInLutte(world, player, p);
		var data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
		boolean payout = !PersonalResetReceipts.friendPaid(data, "simon", stage);
		var goods = payout ? FriendsQuestRewards.create(world.registryAccess(), "simon",
				stage + 1, false, player.getUUID()).items() : java.util.List.<ItemStack>of();
		if (!enqueue(world, player, goods)) return false;
		if (stage == 0) consume(player, plants());
		// ready() and active() were just checked on this same thread, so a failed completion means
		// the stored state is inconsistent.
		if (!p.complete(who)) throw new IllegalStateException(
				"Guest quest state changed during server turn-in");
		if (stage == 2) p.text("simon.finishVisit", p.text("simon.currentVisit"));
		// Marks this stage paid even when it paid nothing, so a later replay of the same stage is
		// recognised.
		PersonalResetReceipts.friendPaidThrough(data, "simon", stage + 1);
		if (payout) {
			// ready() is only true for stages 0 to 2, so the index stays in range: 10, 30 or 25
			// coins.
			CurrencyService.addBalance(world, player.getUUID(), new int[] { 10, 30, 25 }[stage]);
			experience(player, stage == 0 ? 1.5D : 4.0D);
		}
		VanillaRewardService.deliverItems(world, player);
		return true;
	}

	/**
	 * Shared by Lutte's stage-2 readiness check, its consumption on turn-in and its tracker rows.
	 */
	static Map<Item, Integer> forgeCosts() {
		return Map.of(Items.ANCIENT_DEBRIS, 2, Items.REDSTONE, 16, Items.AMETHYST_SHARD, 8);
	}

	/**
	 * Stage 2 is the masterpiece and uses the prepared VanillaRewardService snapshot instead of
	 * queued items. Stages 0 and 1 queue items, then pay 12 or 20 coins and 2 or 3 bars of
	 * experience.
	 */
	private static boolean turnInLutte(ServerLevel world, ServerPlayer player, FriendsQuestProgress p) {
		int stage = p.stage("lutte");
		var data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
		boolean payout = !PersonalResetReceipts.friendPaid(data, "lutte", stage);
		if (stage == 2) {
			PlayerRewardState rewards = VanillaRewardService.state(world, player.getUUID());
			CompoundTag snapshot = rewards.snapshot("friends_lutte", "lutte_masterpiece");
			// A payout needs a stored snapshot that is not redeemed (a missing flag counts as
			// redeemed) and fewer than 32 earned entries; a replay only needs writable reward
			// state.
			if (!rewards.writable() || payout
					&& (snapshot.isEmpty()
					|| snapshot.getBooleanOr("redeemed", true) || rewards.earned().size() >= 32)) {
				return false;
			}
			consume(player, forgeCosts());
			p.complete("lutte");
			QuestState.get(world.getServer()).setDirty();
			if (payout) {
				VanillaRewardService.complete(world, player, "friends_lutte",
						"lutte_masterpiece");
			}
			PersonalResetReceipts.friendPaidThrough(data, "lutte", 3);
			return true;
		}
		var goods = payout ? FriendsQuestRewards.create(world.registryAccess(), "lutte",
				stage + 1, false, player.getUUID()).items() : java.util.List.<ItemStack>of();
		if (!enqueue(world, player, goods)) return false;
		if (!p.complete("lutte")) return false;
		// Finishing stage 1 ends the coastal quest's tracking for this player.
		if (stage == 1) LutteCoastalQuest.finished(world, player.getUUID());
		PersonalResetReceipts.friendPaidThrough(data, "lutte", stage + 1);
		if (payout) {
			CurrencyService.addBalance(world, player.getUUID(), stage == 0 ? 12L : 20L);
			experience(player, stage == 0 ? 2.0D : 3.0D);
		}
		VanillaRewardService.deliverItems(world, player);
		return true;
	}

	/**
	 * The whole part is given as levels and the fraction as points of the next level's need, at
	 * least 1. For example, 1.5 gives one level, and if the next level then needs 17 points, it
	 * adds round(8.5) = 9 points.
	 */
	public static void experience(ServerPlayer player, double bars) {
		int levels = (int) bars;
		player.giveExperienceLevels(levels);
		if (bars > levels) {
			player.giveExperiencePoints(Math.max(1, (int) Math.round((bars - levels)
					* player.getXpNeededForNextLevel())));
		}
	}

	/**
	 * Simon's stages need the plants carried, simon.walk of at least 20,000, then the village
	 * goals. Lutte's need 3 land biomes, the coastal goal, then the forge arc plus forge
	 * materials. Inactive quests and stage 3 are never ready.
	 */
	public static boolean ready(ServerLevel world, ServerPlayer player, String who) {
		var p = progress(world, player.getUUID());
		if (!p.active(who)) return false;
		if (who.equals("marius")) return MariusQuestService.ready(world, player, p);
		if (who.equals("simon")) {
			return switch (p.stage(who)) {
				case 0 -> has(player, plants());
				case 1 -> p.number("simon.walk") >= 20_000;
				case 2 -> p.friendsReady();
				default -> false;
			};
		}
		return switch (p.stage(who)) {
			case 0 -> p.values("lutte.biomes").size() >= 3;
			case 1 -> LutteCoastalQuest.ready(world, player.getUUID(), p);
			case 2 -> StoryQuestService.isCompleted(world, player.getUUID(), StoryArcType.SILENT_FORGE)
					&& has(player, forgeCosts());
			default -> false;
		};
	}

	/**
	 * Sets every weather timer one tick past the tonic's remaining time, so the normal weather
	 * cycle cannot switch before the next tick reapplies it. The clear timer is 0 while raining,
	 * and thunder is always forced off.
	 */
	public static void applyWeather(ServerLevel world, WeatherTonicState state) {
		var weather = world.getWeatherData();
		weather.setClearWeatherTime(state.rain() ? 0 : state.remaining() + 1);
		weather.setRainTime(state.remaining() + 1);
		weather.setThunderTime(state.remaining() + 1);
		weather.setRaining(state.rain());
		weather.setThundering(false);
		weather.setDirty();
	}

	public static void onServerTick(MinecraftServer server) {
		QuestState state = QuestState.get(server);
		var weather = state.weatherTonic();
		if (weather.remaining() > 0 && weather.writable()) {
			applyWeather(server.overworld(), weather);
			weather.tick();
			state.setDirty();
		}
		// Weather runs every tick; everything below runs once every 20 ticks.
		if (server.overworld().getGameTime() % 20L != 0L) return;
		FriendsQuestUiService.tick(server);
		java.util.List<ServerPlayer> players = new java.util.ArrayList<>(
				server.getPlayerList().getPlayers());
		// Rotate the order each second so the limited survey budget is shared across players.
		if (!players.isEmpty()) {
			// With three players in second 4, the shift is -(4 mod 3) = -1, turning [a, b, c] into
			// [b, c, a].
			Collections.rotate(players, -Math.floorMod(
					server.overworld().getGameTime() / 20L, players.size()));
		}
		// Each survey costs 16, so at most 8 players are surveyed per second; observing and map
		// updates below are not limited.
		int surveyBudget = 128;
		for (ServerPlayer player : players) {
			if (!player.isAlive() || player.isSpectator()
					|| !(player.level() instanceof ServerLevel world)) continue;
			WayfarersTokenService.refreshInventory(player);
			var p = progress(world, player.getUUID());
			boolean change = false;
			if (p.active("simon") && p.stage("simon") == 1) {
				int before = p.number("simon.walk");
				p.walking(stat(player, Stats.WALK_ONE_CM), stat(player, Stats.SPRINT_ONE_CM),
						stat(player, Stats.CROUCH_ONE_CM));
				// Only a changed walk count counts as a change, so idle players do not redraw
				// their views every second.
				change = p.number("simon.walk") != before;
			}
			if (p.active("lutte") && p.stage("lutte") == 0
					&& world.dimension() == Level.OVERWORLD) {
				BlockPos at = player.blockPosition();
				// Samples the biome one block below the top surface of the player's column, so
				// caves underneath do not count; ocean and river biomes are skipped.
				var biome = world.getBiome(new BlockPos(at.getX(),
						world.getHeight(Heightmap.Types.WORLD_SURFACE, at.getX(), at.getZ()) - 1,
						at.getZ()));
				if (!biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_RIVER)) {
					change |= p.biome(biome.unwrapKey().map(k -> k.identifier().toString()).orElse(""));
				}
			}
			if (p.active("lutte") && p.stage("lutte") == 1
					&& world.dimension() == Level.OVERWORLD) {
				LutteCoastalQuest.observeLoaded(world, player.getUUID(), p);
				int before = p.number("lutte.targets");
				if (surveyBudget >= 16) {
					LutteCoastalQuest.survey(world, player, p);
					surveyBudget -= 16;
				}
				LutteCoastalQuest.updateMap(world, player, p);
				change |= before != p.number("lutte.targets");
			}
			if (p.active("marius") && p.stage("marius") == 2) {
				change |= MariusQuestService.tick(world, player, p);
			}
			if (change) changed(world, player);
		}
	}

	/**
	 * Only counts for Simon's stage 2. The marker village must accept the contact, and is then
	 * matched to a kingdom village by dimension and marker center before the resident contact is
	 * recorded.
	 */
	public static void villagerContact(ServerLevel world, ServerPlayer player, BlockPos pos) {
		var p = progress(world, player.getUUID());
		if (!p.active("simon") || p.stage("simon") != 2) return;
		var marker = ShadowsTradeRoadEncounterService.currentVillage(world, pos);
		if (marker == null) return;
		var result = VillageContactService.establish(world, player.getUUID(), marker);
		if (!result.accepted()) return;
		var village = LivingKingdomsState.get(world.getServer()).byLegacy(new VillageLifeState.VillageKey(
				world.dimension().identifier().toString(), marker.centerX(), marker.centerZ()));
		village.ifPresent(v -> residentContact(world, player, v.id(), pos));
	}

	public static void residentContact(ServerLevel world, ServerPlayer player, java.util.UUID village, BlockPos pos) {
		var p = progress(world, player.getUUID());
		if (!p.active("simon") || p.stage("simon") != 2) return;
		String biome = world.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("");
		// Redraws only when the village or biome was new to the progress.
		if (p.village(village, biome)) changed(world, player);
	}

	/**
	 * Builds the compact tracker line. Simon's stage 0 and his finished herb trade show plant
	 * rows; every goal that is met changes to "meet the friend".
	 */
	public static Component shortObjective(ServerPlayer player, FriendsQuestProgress p, String who) {
		int stage = p.stage(who);
		if (who.equals("simon") && (stage == 0 || stage >= 3))
			return shortDelivery(player, plants(), who);
		if (who.equals("lutte") && stage == 2)
			return shortDelivery(player, forgeCosts(), who);
		if (who.equals("simon") && stage == 1) {
			return p.number("simon.walk") < 20_000
					? counter("walk", p.number("simon.walk"), 20_000) : meet(who);
		}
		if (who.equals("simon") && stage == 2) {
			int villages = p.values("simon.villages").size();
			int biomes = p.values("simon.biomes").size();
			return villages < 3 ? counter("villages", villages, 3)
					: biomes < 2 ? counter("village_biomes", biomes, 2) : meet(who);
		}
		if (who.equals("lutte") && stage == 0) {
			return p.values("lutte.biomes").size() < 3
					? counter("land_biomes", p.values("lutte.biomes").size(), 3) : meet(who);
		}
		if (who.equals("lutte") && stage == 1) {
			int next = p.number("lutte.signals");
			if (next >= 3) return meet(who);
			// With no found target beyond the signals already built, it shows the search text, or
			// its "_exhausted" form once the cursor reached 8192.
			if (p.number("lutte.targets") <= next) {
				return Component.translatable("quest.village-quest.tracker.coast_search"
						+ (p.number("lutte.cursor") >= 8192 ? "_exhausted" : ""));
			}
			var target = LutteCoastalQuest.pos(p, "lutte.target." + next);
			// next is zero-based, so the first target reads as 1 of 3.
			return Component.translatable("quest.village-quest.tracker.coast_build",
					next + 1, 3, target.getX(), target.getZ());
		}
		if (who.equals("marius")) {
			// In peaceful mode Marius's alternate objective replaces every unfinished stage.
			if (stage < 3 && player != null && player.level() instanceof ServerLevel level
					&& MariusQuestService.peaceful(level)) {
				return MariusQuestService.shortObjective(player, p);
			}
			if (stage == 0) return p.values("marius.nightKills").size() < 15
					? counter("night_kills", p.values("marius.nightKills").size(), 15) : meet(who);
			if (stage == 1) return p.number("marius.healed") < 5_000
					? counter("heal_golems", p.number("marius.healed") / 100, 50) : meet(who);
			if (p.number("marius.victory") == 1) return meet(who);
			if (p.number("marius.raidPhase") == 0)
				return Component.translatable("quest.village-quest.tracker.marius_ready");
			if (p.number("marius.raidPhase") == 2) {
				return Component.translatable("quest.village-quest.tracker.raid_win",
						Math.min(3, p.values("marius.raiders").size()), 3);
			}
			return Component.translatable("quest.village-quest.tracker.raid_wait");
		}
		return meet(who);
	}

	private static Component counter(String activity, int current, int target) {
		return Component.translatable("screen.village-quest.ui_review.objective_row",
				Component.translatable("quest.village-quest.tracker." + activity), current, target);
	}

	private static Component meet(String who) {
		return Component.translatable("quest.village-quest.tracker.meet_friend",
				Component.literal(switch (who) {
					case "simon" -> "Simon";
					case "marius" -> "Marius";
					default -> "Lutte";
				}));
	}

	private static Component shortDelivery(ServerPlayer player, Map<Item, Integer> costs, String who) {
		java.util.ArrayList<Component> rows = new java.util.ArrayList<>();
		boolean missing = false;
		// The fixed list gives a stable row order that Map.of's iteration would not; items not in
		// the cost map are skipped. A null player counts as carrying nothing.
		for (Item item : java.util.List.of(Items.DANDELION, Items.POPPY, Items.FERN,
				Items.ANCIENT_DEBRIS, Items.REDSTONE, Items.AMETHYST_SHARD)) {
			if (!costs.containsKey(item)) continue;
			int current = player == null ? 0 : DailyQuestService.countInventoryItem(player, item);
			int target = costs.get(item);
			missing |= current < target;
			rows.add(QuestShortObjective.material(Component.translatable(item.getDescriptionId()),
					current, target));
		}
		return missing ? QuestShortObjective.group(rows) : meet(who);
	}

	public static Component dialogue(ServerLevel world, FriendsQuestProgress p, String who) {
		int stage = p.stage(who);
		// Finished guests say "again". Peaceful Marius uses zero-based peaceful keys, while normal
		// dialogue uses stage + 1, e.g. stage 1 gives "lutte.2.dialogue".
		return stage >= 3 ? tr(who + ".again") : tr(who.equals("marius")
				&& MariusQuestService.peaceful(world) ? "marius.peaceful.dialogue." + stage
				: who + "." + (stage + 1) + ".dialogue");
	}

	public static Component objective(ServerLevel world, FriendsQuestProgress p, String who) {
		// Callers ask only for stages below 3, so the key names the current quest.
		return tr(who.equals("marius") && p.stage(who) < 3
				&& MariusQuestService.peaceful(world) ? "marius.peaceful.objective." + p.stage(who)
				: who + "." + (p.stage(who) + 1) + ".objective");
	}

	public static java.util.List<Component> lines(ServerLevel world, ServerPlayer player,
			FriendsQuestProgress p, String who) {
		java.util.ArrayList<Component> result = new java.util.ArrayList<>(who.equals("marius")
				&& p.stage(who) < 3 ? MariusQuestService.lines(world, player, p)
				: lines(p, who));
		if (p.stage(who) < 3) {
			Component instruction = objective(world, p, who);
			// The objective is added only if the status lines do not already contain it; the
			// returned list is unmodifiable.
			if (!result.contains(instruction)) result.add(instruction);
		}
		return java.util.List.copyOf(result);
	}

	public static java.util.List<Component> lines(FriendsQuestProgress p, String who) {
		int stage = p.stage(who);
		// A finished guest shows the herb trade for Simon when it is open, otherwise the "again"
		// line.
		if (stage >= 3) return java.util.List.of(tr(who.equals("simon")
				&& p.number("simon.herbs") == 1 ? "simon.herbs.objective" : who + ".again"));
		if (who.equals("marius")) return MariusQuestService.lines(p);
		if (who.equals("simon")) return switch (stage) {
			case 1 -> java.util.List.of(tr("walking", p.number("simon.walk"), 20_000));
			case 2 -> java.util.List.of(tr("villages",
					Math.min(3, p.values("simon.villages").size()),
					Math.min(2, p.values("simon.biomes").size())));
			// Simon's stage 0 reuses the quest objective, since its plant count is shown
			// elsewhere.
			default -> java.util.List.of(tr("simon.1.objective"));
		};
		return switch (p.stage(who)) {
			case 0 -> java.util.List.of(tr("biomes", p.values("lutte.biomes").size()));
			case 1 -> java.util.List.of(tr("lutte.signals", p.number("lutte.signals")),
					tr("lutte.targets", p.number("lutte.targets")), tr("lutte.2.objective"));
			default -> java.util.List.of(tr("lutte.3.objective"));
		};
	}

	/**
	 * One title plus status lines per active guest, and the herb trade line when open; returns
	 * null when there is nothing to show.
	 */
	public static SpecialQuestStatus openStatus(ServerLevel world, UUID player) {
		var p = progress(world, player);
		java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
		for (String who : java.util.List.of("simon", "lutte", "marius")) {
			if (p.active(who)) {
				lines.add(tr(who + "." + (p.stage(who) + 1) + ".title"));
				lines.addAll(lines(world, world.getServer().getPlayerList().getPlayer(player), p, who));
			}
		}
		if (p.number("simon.herbs") == 1) lines.add(tr("simon.herbs.objective"));
		return lines.isEmpty() ? null
				: new SpecialQuestStatus(tr("title"), java.util.List.copyOf(lines));
	}

	/**
	 * Sums the three stage numbers, from 0 to 9.
	 */
	public static int completed(FriendsQuestProgress p) {
		return p.stage("simon") + p.stage("lutte") + p.stage("marius");
	}

	public static int active(FriendsQuestProgress p) {
		return (p.active("simon") ? 1 : 0) + (p.active("lutte") ? 1 : 0) + (p.active("marius") ? 1 : 0);
	}

	/**
	 * Adds one for each met guest that is not finished, e.g. Simon at stage 1, met Lutte at 0 and
	 * unmet Marius gives 1 + 1 = 2.
	 */
	public static int discovered(FriendsQuestProgress p) {
		return completed(p) + (p.stage("simon") < 3 && p.number("simon.met") == 1 ? 1 : 0)
				+ (p.stage("lutte") < 3 && p.number("lutte.met") == 1 ? 1 : 0)
				+ (p.stage("marius") < 3 && p.number("marius.met") == 1 ? 1 : 0);
	}
}
