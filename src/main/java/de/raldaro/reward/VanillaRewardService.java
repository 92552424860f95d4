/*
 * Builds per-player reward snapshots from registry options, stores them in QuestState, and hands
 * out items and currency through a persistent pending queue. prepare saves a snapshot for a slot
 * and identity. complete then either pays a fixed snapshot at once or marks a choice snapshot as
 * earned and opens it through openEarned. openEarned sends the choices to the client and records a
 * Pending entry plus a SESSIONS ticket. handle checks the returned Action against both, takes the
 * chosen option and calls pay, which queues goods for deliverPending. The static PENDING map and
 * SESSIONS are shared by all players and pruned by onTick.
 */
package de.raldaro.reward;

import de.raldaro.VillageQuest;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.RewardPayloads;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.quest.special.ShardRelicQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.shrine.VillageIntroRequestService;
import de.raldaro.util.QuestCalendarService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class VanillaRewardService {
	/**
	 * Remembers what an open choice view was issued for: the world and reward identity, whether it
	 * is the operator-only test slot, and the player's level and position when it opened. expires
	 * is the game time after which onTick drops it.
	 */
	private record Pending(ServerLevel world, String identity, boolean admin, ServerLevel location, Vec3 position, long expires) {}
	/**
	 * Keyed by player UUID, so opening another earned reward replaces that player's earlier view.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private static final RewardChoiceSessions SESSIONS = new RewardChoiceSessions();
	/**
	 * Clears the view and the ticket together, so no later action from this player can match an
	 * old view.
	 */
	public static void clearPersonalSession(UUID player) { PENDING.remove(player); SESSIONS.clear(player); }

	public static PlayerRewardState state(ServerLevel world, UUID player) {
		return QuestState.get(world.getServer()).getPlayerData(player).vanillaRewards();
	}

	/**
	 * Joins the type with the current calendar day, so the identity changes with the day and
	 * snapshots saved under the previous day's identity stop matching.
	 */
	public static String dailyIdentity(String type) { return type + ":" + QuestCalendarService.currentDay(); }

	public static String weeklyIdentity(String type) { return type + ":" + QuestCalendarService.currentWeekCycle(); }

	/**
	 * Returns whether the slot may go on with a reward. It is true when the registry offers
	 * nothing (the slot is forgotten) and true for an existing unredeemed snapshot. Otherwise it
	 * builds and stores a new snapshot of every option the player qualifies for.
	 */
	public static boolean prepare(ServerLevel world, ServerPlayer player, String slot, String key, String identity,
		RepeatableTargetProfile profile, Runnable resume) {
		var all = VanillaRewardRegistry.options(key, profile);
		if (all.isEmpty()) { state(world, player.getUUID()).forget(slot); QuestState.get(world.getServer()).setDirty(); return true; }
		var state = state(world, player.getUUID());
		var existing = state.snapshot(slot, identity);
		// A snapshot with no "redeemed" flag counts as redeemed here, so it yields false.
		if (!existing.isEmpty()) return state.writable() && !existing.getBooleanOr("redeemed", true);
		if (!state.canAccept()) {
			// Shows the backlog message when the open choice count has reached MAX_OPEN_CHOICES,
			// and the generic message for any other refusal.
			player.sendSystemMessage(Component.translatable(state.choiceCount() >= PlayerRewardState.MAX_OPEN_CHOICES
				? "reward.village-quest.backlog_full" : "reward.village-quest.unavailable",
				PlayerRewardState.MAX_OPEN_CHOICES), false);
			return false;
		}
		var snapshot = new CompoundTag();
		snapshot.putString("key", key); snapshot.putInt("version", 1);
		var choices = new ListTag();
		for (var option : all) {
			// Diamond-gated options are skipped for players without the diamond signal, so the
			// stored list can be shorter than the registry's.
			if (option.diamondGate() && !PlayerProgressionSignals.diamonds(player)) continue;
			var choice = new CompoundTag();
			choice.putString("option", option.id());
			choice.putLong("currency", option.currency());
			// Only the "friends:lutte" key builds its goods through lutteTool; every other key
			// uses the option's goods list.
			var goods = key.equals("friends:lutte")
				? de.raldaro.reward.RewardItems.lutteTool(world.registryAccess(), option)
				: de.raldaro.reward.RewardItems.create(world, option.goods());
			choice.put("items", de.raldaro.reward.RewardItems.encode(world, goods));
			// The summary and detail lines are serialized now, so showing or paying the reward
			// later needs no registry lookup.
			choice.put("summaryComponent", ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, summary(option)).getOrThrow());
			var lines = new ListTag();
			for (var line : describe(option))
				lines.add(ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, line).getOrThrow());
			choice.put("lines", lines);
			choices.add(choice);
		}
		snapshot.put("choices", choices);
		// accept can still refuse, and the save is only marked dirty when it stores the snapshot.
		boolean accepted = state.accept(slot, identity, snapshot);
		if (accepted) QuestState.get(world.getServer()).setDirty();
		return accepted;
	}
	private static void openEarned(ServerLevel world, ServerPlayer player) { openEarned(world, player, null); }
	private static void openEarned(ServerLevel world, ServerPlayer player, String instance) {
		var state = state(world, player.getUUID());
		// Nothing opens for read-only state, for dead or spectating players, or when no reward is
		// earned.
		if (!state.writable() || !player.isAlive() || player.isSpectator() || state.earned().isEmpty()) return;
		// Without an instance this takes the first earned entry. With one, it looks for a matching
		// "instance" string and returns silently if none is found.
		var earned = instance == null ? (CompoundTag)state.earned().getFirst()
			: state.earned().stream().map(CompoundTag.class::cast)
				.filter(candidate -> candidate.getStringOr("instance", "").equals(instance))
				.findFirst().orElse(null);
		if (earned == null) return;
		boolean admin = earned.getStringOr("slot", "").equals("admin_reward_test");
		// The admin test slot opens only for operators, and handle checks operator status again
		// when the choice arrives.
		if (admin && !world.getServer().getPlayerList().isOp(player.nameAndId())) return;
		var choices = new ArrayList<RewardPayloads.Choice>();
		for (var raw : earned.getListOrEmpty("choices")) {
			var choice = (CompoundTag)raw;
			var lines = new ArrayList<Component>();
			for (var line : choice.getListOrEmpty("lines"))
				lines.add(ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, line).getOrThrow());
			var items = new ArrayList<ItemStack>();
			for (var item : choice.getListOrEmpty("items"))
				items.add(de.raldaro.reward.RewardItems.decode(world, item));
			choices.add(new RewardPayloads.Choice(choice.getStringOr("option", ""), List.copyOf(lines), choice.getLongOr("currency", 0L), items));
		}
		var identity = earned.getStringOr("instance", "");
		// The ticket is opened with the set of offered option ids and the current game time. Its
		// token goes to the client, and its options decide whether the recommendation can stand.
		var ticket = SESSIONS.open(player.getUUID(), identity, choices.stream().map(RewardPayloads.Choice::id).collect(Collectors.toSet()), world.getGameTime());
		// Saving the level and position lets handle reject a choice made from another level or
		// from more than 12 blocks away.
		PENDING.put(player.getUUID(), new Pending(world, identity, admin, player.level(), player.position(), ticket.expires()));
		// A saved preference wins over the progression signal. Either falls back to the first
		// choice when the ticket does not offer it, for example a preferred option that is
		// diamond-gated for this player.
		var recommendation = state.preference().isEmpty()
			? PlayerProgressionSignals.recommendation(player)
			: state.preference();
		if (!ticket.options().contains(recommendation)) recommendation = choices.getFirst().id();
		ServerPlayNetworking.send(player, new RewardPayloads.View(ticket.token(), earned.getStringOr("key", ""), List.copyOf(choices), recommendation));
	}

	public static void handle(ServerPlayer player, RewardPayloads.Action action) {
		if (VillageIntroRequestService.blocksActions(player.level(), player.getUUID())) return;
		var pending = PENDING.get(player.getUUID());
		// 144 is a squared distance, so the limit is 12 blocks from where the view opened.
		if (pending == null || !player.isAlive() || player.isSpectator() || player.level() != pending.location()
			|| player.position().distanceToSqr(pending.position()) > 144
			|| pending.world().getServer() != player.level().getServer()
			|| pending.admin() && !pending.world().getServer().getPlayerList().isOp(player.nameAndId())) return;
		// The PENDING entry is only removed after consume accepts the token, identity, option and
		// time. A rejected action leaves the view open.
		if (!SESSIONS.consume(player.getUUID(), action.session(), pending.identity(), action.option(), pending.world().getGameTime())) return;
		PENDING.remove(player.getUUID());
		var state = state(pending.world(), player.getUUID());
		// An empty result means the choice is no longer stored, so nothing is paid.
		var taken = state.takeChoice(pending.identity(), action.option());
		if (taken.isEmpty()) return;
		// The chosen option becomes the preference that openEarned recommends next time.
		state.preference(action.option());
		pay(pending.world(), player, taken);
		if (QuestMasterUiService.isOpen(player.getUUID()))
			QuestMasterUiService.refreshIfOpen(pending.world(), player);
	}

	public static void onTick(MinecraftServer server) {

	// Drops views that belong to another server, whose player is offline, or whose game time is
	// past expires. The matching session is cleared at the same time, so the map and the sessions
	// stay in step.
	PENDING.entrySet().removeIf(entry -> {
		Pending pending = entry.getValue();
		boolean remove = pending.world().getServer() != server || server.getPlayerList().getPlayer(entry.getKey()) == null
			|| pending.world().getGameTime() > pending.expires();
		if (remove) SESSIONS.clear(entry.getKey());
		return remove;
	});

	}

	public static void complete(ServerLevel world, ServerPlayer player, String slot, String identity) {
		if (VillageIntroRequestService.blocksActions(world, player.getUUID())) return;
		var state = state(world, player.getUUID());
		var snapshot = state.snapshot(slot, identity);
		// Snapshots that are missing, already redeemed or have no redeemed flag end here, as do
		// all snapshots in read-only state.
		if (!state.writable() || snapshot.isEmpty() || snapshot.getBooleanOr("redeemed", true)) return;
		if (snapshot.contains("choices")) {
			// Choice snapshots are not paid here; they move to the earned list and the picker
			// opens. If earn refuses, nothing is shown.
			if (state.earn(slot, identity)) {
				QuestState.get(world.getServer()).setDirty();
				// The gold message carries a click command so the player can reopen the choice
				// later.
				player.sendSystemMessage(Component.translatable("reward.village-quest.choice_pending")
					.withStyle(style -> style.withColor(ChatFormatting.GOLD)
						.withClickEvent(new ClickEvent.RunCommand("/vq rewards claim"))), false);
				openEarned(world, player);
			}
			return;
		}
		// Fixed rewards are redeemed first and paid only when redeem hands back a snapshot.
		snapshot = state.redeem(slot, identity);
		if (!snapshot.isEmpty()) pay(world, player, snapshot);
	}
	private static void pay(ServerLevel world, ServerPlayer player, CompoundTag snapshot) {
		var state = state(world,player.getUUID());
		var pending = state.pending();
		var entries = snapshot.getListOrEmpty("items");
		// The throw happens before any item or currency is granted, so an over-full queue grants
		// nothing.
		if (pending.size() + entries.size() > PlayerRewardState.MAX_PENDING)
			throw new IllegalStateException("Reward queue reservation exceeded");
		// Items are queued before delivery. Anything that does not fit in the inventory stays
		// persisted for a later claim.
		for (var entry : entries) pending.add(entry.copy());
		state.pending(pending);
		QuestState.get(world.getServer()).setDirty();
		long currency = snapshot.getLongOr("currency", 0L);
		if (currency > 0) CurrencyService.addBalance(world, player.getUUID(), currency);
		player.sendSystemMessage(Component.translatable("reward.village-quest.earned", snapshotSummary(snapshot)).withStyle(ChatFormatting.GOLD), false);
		deliverPending(world, player);
	}
	/** Opens one specific earned reward; choosing still requires a server-owned ticket. */
	public static void claimChoice(ServerLevel world, ServerPlayer player, String instance) {
		if (instance == null || instance.isEmpty()) return;
		openEarned(world, player, instance);
	}

	/**
	 * Delivers queued goods first, then opens the first earned choice. The return value counts
	 * only the items delivered.
	 */
	public static int claim(ServerLevel world, ServerPlayer player) {
		var delivered = deliverPending(world, player);
		openEarned(world, player);
		return delivered;
	}
	/** Deliver already-purchased pending goods without reopening the player-choice reward state. */
	public static int deliverItems(ServerLevel world, ServerPlayer player) {
		return deliverPending(world, player);
	}
	/** Moves pending goods into the inventory; whatever does not fit stays queued. */
	private static int deliverPending(ServerLevel world, ServerPlayer player) {
		if (VillageIntroRequestService.blocksActions(world, player.getUUID())) return 0;
		if (!player.isAlive() || player.isSpectator()) return 0;
		var state = state(world, player.getUUID());
		if (!state.writable()) return 0;
		var pending = state.pending();
		var remaining = new ListTag();
		int delivered = 0;
		int rodsDelivered = 0;
		// add shrinks the stack by what fits, so the change in count is the amount delivered. For
		// example, 64 offered and 40 taken gives received 40, and the remaining 24 are re-encoded
		// into remaining.
		for (var entry : pending) try {
			var stack = de.raldaro.reward.RewardItems.decode(world, entry);
			int received = stack.getCount();
			boolean blazeRods = stack.is(Items.BLAZE_ROD);
			player.getInventory().add(stack);
			received -= stack.getCount();
			delivered += received;
			if (blazeRods) rodsDelivered += received;
			if (!stack.isEmpty()) remaining.add(de.raldaro.reward.RewardItems.encode(world, java.util.List.of(stack)).getFirst());
		} catch (RuntimeException malformed) { remaining.add(entry.copy()); }
		state.pending(remaining); QuestState.get(world.getServer()).setDirty();
		// Delivered blaze rods are reported once, with their total count, to the relic quest
		// tracking.
		if (rodsDelivered > 0) ShardRelicQuestService.onTrackedItemPickup(world,player,new ItemStack(Items.BLAZE_ROD),rodsDelivered);
		// The number in the message counts queued entries, not individual items.
		if (!remaining.isEmpty()) player.sendSystemMessage(Component.translatable("reward.village-quest.pending", remaining.size())
			.withStyle(style -> style.withColor(ChatFormatting.YELLOW)
				.withClickEvent(new ClickEvent.RunCommand("/vq rewards claim"))), false);
		return delivered;
	}
	public static void firstBonus(ServerLevel world, ServerPlayer player, String key) {
		if (VillageIntroRequestService.blocksActions(world, player.getUUID())) return;
		var state = state(world, player.getUUID());
		// Grants 8 currency whenever state.first(key) reports true for this key.
		if (state.first(key)) { CurrencyService.addBalance(world, player.getUUID(), 8); QuestState.get(world.getServer()).setDirty();
			player.sendSystemMessage(Component.translatable("reward.village-quest.first_bonus", CurrencyService.formatBalance(8)), false); }
	}
	/** Charges price and queues a non-empty paid-shop delivery. */
	public static boolean enqueuePurchase(ServerLevel world, ServerPlayer player, java.util.List<ItemStack> items, long price) {
		// Must run on the server thread. A negative price, an empty list or any empty stack is
		// refused before the state is touched.
		if (world == null || player == null || price < 0 || !world.getServer().isSameThread()) return false;
		if (items == null || items.isEmpty()) return false;
		for (var stack : items) if (stack == null || stack.isEmpty()) return false;
		if (VillageIntroRequestService.blocksActions(world, player.getUUID())) return false;
		var state = state(world, player.getUUID());
		if (!state.writable() || !state.canEnqueue(items.size())) return false;
		ListTag pending;
		try {
			ListTag encoded = de.raldaro.reward.RewardItems.encode(world, items);
			// Each stack must encode to exactly one entry, and the queue must still have room for
			// them.
			if (encoded.size() != items.size() || !state.canEnqueue(encoded.size())) return false;
			pending = state.pending();
			for (var entry : encoded) pending.add(entry.copy());
		} catch (RuntimeException invalid) { VillageQuest.LOGGER.warn("Cannot encode paid shop delivery", invalid); return false; }
		// The balance is charged only after encoding succeeds. If the charge fails, the extended
		// list is never written back with state.pending.
		if (!CurrencyService.removeBalance(world, player.getUUID(), price)) return false;
		state.pending(pending);
		QuestState.get(world.getServer()).setDirty();
		// After a successful charge, a delivery failure only leaves the goods queued, and the
		// purchase still reports success.
		try { deliverPending(world, player); }
		catch (RuntimeException malformedPending) {
			VillageQuest.LOGGER.warn("Paid shop goods remain pending", malformedPending);
		}
		return true;
	}
	/**
	 * Queues goods without charging anything. Encoding exceptions reach the caller, and false
	 * means read-only state or a full queue.
	 */
	public static boolean enqueue(ServerLevel world, ServerPlayer player, java.util.List<ItemStack> items) {
		var state = state(world, player.getUUID());
		if (!state.writable()) return false;
		var pending = state.pending();
		ListTag encoded = de.raldaro.reward.RewardItems.encode(world, items);
		if (!state.canEnqueue(encoded.size())) return false;
		for (var entry : encoded) pending.add(entry.copy());
		state.pending(pending); QuestState.get(world.getServer()).setDirty();
		deliverPending(world, player);
		return true;
	}
	public static List<Component> withSaved(ServerLevel world, UUID player, String slot, List<Component> lines) {
		var result = new ArrayList<>(lines);
		var saved = savedSummary(world, player, slot, state(world, player).currentIdentity(slot));
		// The saved reward line is added only when it has text.
		if (!saved.getString().isEmpty()) result.add(saved);
		return List.copyOf(result);
	}
	public static Component joinLines(List<Component> lines) {
		var message = Component.empty();
		boolean first = true;
		for (var line : lines) { if (!first) message.append("\n"); message.append(line); first = false; }
		return message;
	}
	public static List<Component> describe(VanillaRewardRegistry.Option option) {
		var lines = new ArrayList<Component>();
		if (option.currency() > 0) lines.add(CurrencyService.formatBalance(option.currency()));
		for (var goods : option.goods()) {
			// Names in the fixed block list use "block.minecraft." keys and all other items use
			// "item.minecraft.", so "oak_log" becomes "block.minecraft.oak_log". Potions map to
			// the healing key when their name contains "healing" and to fire_resistance otherwise.
			String key = goods.potion().isEmpty() ? (goods.item().equals("glass")||goods.item().equals("lantern")||goods.item().equals("rail")||goods.item().equals("powered_rail")||goods.item().equals("bookshelf")||goods.item().equals("stone_bricks")||goods.item().equals("oak_log") ? "block" : "item") + ".minecraft." + goods.item()
				: "item.minecraft.potion.effect." + (goods.potion().contains("healing") ? "healing" : "fire_resistance");
			var line = Component.literal(goods.count()+" × ").append(Component.translatable(key));
			// "strong_healing" gets the " II" suffix, and every other potion gets the " (8:00)"
			// duration.
			if (!goods.potion().isEmpty()) line.append(Component.literal(goods.potion().equals("strong_healing") ? " II" : " (8:00)"));
			lines.add(line);
			// Prevent HashMap view order from leaking into client presentation.
			for (var enchantment : new TreeMap<>(goods.enchantments()).entrySet())
				lines.add(Component.translatable("enchantment.minecraft." + enchantment.getKey())
				.append(" ").append(Component.translatable("enchantment.level." + enchantment.getValue())));
		}
		return List.copyOf(lines);
	}
	public static Component summary(VanillaRewardRegistry.Option option) {
		var message = Component.empty();
		for (var line : describe(option)) {
			// A separator is added only once text exists, so an empty first line cannot leave a
			// leading comma.
			if (!message.getString().isEmpty()) message.append(", ");
			message.append(line);
		}
		return message;
	}
	public static Component savedSummary(ServerLevel world, UUID player, String slot, String identity) {
		var snapshot = state(world, player).snapshot(slot, identity);
		// Choice snapshots show the after-turn-in hint, because the picked reward is not known
		// until then.
		if (snapshot.isEmpty() || snapshot.getBooleanOr("redeemed", true)) return Component.empty();
		return snapshot.contains("choices") ? Component.translatable("reward.village-quest.after_turn_in")
			: Component.translatable("reward.village-quest.extra", snapshotSummary(snapshot));
	}
	private static Component snapshotSummary(CompoundTag snapshot) {
		var component = snapshot.get("summaryComponent");
		// Without "summaryComponent" this uses the plain "summary" string, and a component that
		// fails to parse shows as empty.
		return component == null ? Component.literal(snapshot.getStringOr("summary", "")) : ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, component).result().orElse(Component.empty());
	}
	public static void completeCurrent(ServerLevel world, ServerPlayer player, String slot) {
		// Uses the slot's current identity, so only the present day's or week's snapshot is
		// completed.
		complete(world, player, slot, state(world, player.getUUID()).currentIdentity(slot));
	}
	private VanillaRewardService() {}
}
