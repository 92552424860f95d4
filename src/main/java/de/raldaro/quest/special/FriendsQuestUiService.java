/*
 * Runs a server-side conversation window for tavern guests, with at most one session per player. A
 * session is stored only once a view has been built and sent. Each client action must match the
 * session's id and revision. Every accepted action bumps the revision, runs the friend command for
 * quest guests, and sends the rebuilt view. Lore guests only talk, and their sessions just redraw
 * the same line. Sessions are dropped when the player closes the window, when the guest can no
 * longer be found, when the view can no longer be built, on disconnect, and on server stop. A
 * once-a-second tick also drops them when the guest is dead or the player has moved out of reach.
 */
package de.raldaro.quest.special;

import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.KingdomNpcService;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.quest.daily.DailyQuestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The friends' conversation window. Talking to a tavern guest opens a session bound to that guest;
 * each button press must name the session and its current revision, runs the same command the chat
 * buttons run, and answers with the next revision of the view. The session ends on "close", when the
 * player leaves or walks away from the guest, and when the server stops.
 */
public final class FriendsQuestUiService {
	/** Beyond this distance (squared, as the command checks it) the conversation ends. */
	private static final double REACH_SQR = 64.0D;

	/**
	 * The revision starts at 0 and rises by one per handled action. A non-null lore marks a
	 * talk-only session.
	 */
	private record Session(UUID id, long revision, UUID npc, String visit, Component lore) {}

	/**
	 * Keyed by player UUID, so opening a new window replaces that player's earlier session.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	private FriendsQuestUiService() {
	}

	/** Opens the window of one of the three friends for a client that can show it. */
	public static void open(ServerLevel world, ServerPlayer player, KingdomNpcEntity npc, String visit) {
		// A client that cannot receive the view gets nothing, and no session is stored.
		if (!ServerPlayNetworking.canSend(player, FriendsQuestPayloads.View.ID)) return;
		// A fresh random id makes actions sent from an older window fail the id check.
		Session session = new Session(UUID.randomUUID(), 0, npc.getUUID(), visit, null);
		FriendsQuestPayloads.View view = view(world, player, npc, session, true);
		// The session is stored only after the view builds, so a guest who is not a friend leaves
		// no session behind.
		if (view == null) return;
		SESSIONS.put(player.getUUID(), session);
		ServerPlayNetworking.send(player, view);
	}

	/** Opens the window of a guest who only talks (no quest), showing the given line. */
	public static void openLore(ServerLevel world, ServerPlayer player, KingdomNpcEntity npc, String visit, Component line) {
		// Skips the friend lookup; any guest can show a lore line.
		if (!ServerPlayNetworking.canSend(player, FriendsQuestPayloads.View.ID)) return;
		Session session = new Session(UUID.randomUUID(), 0, npc.getUUID(), visit, line);
		SESSIONS.put(player.getUUID(), session);
		ServerPlayNetworking.send(player, lore(npc, session, true));
	}

	public static void handle(ServerPlayer player, FriendsQuestPayloads.Action action) {
		Session session = SESSIONS.get(player.getUUID());
		// Stale or foreign actions are ignored silently. For example, with the session at revision
		// 2, a repeated click still carrying revision 1 does nothing.
		if (session == null || !session.id().equals(action.session()) || session.revision() != action.revision()) return;
		if (action.action().equals("close")) {
			SESSIONS.remove(player.getUUID());
			return;
		}
		// If the guest is no longer loaded in the player's level, the session ends without any
		// reply.
		if (!(player.level() instanceof ServerLevel world) || !(world.getEntity(session.npc()) instanceof KingdomNpcEntity npc)) {
			SESSIONS.remove(player.getUUID());
			return;
		}
		// The view sent below carries this new revision, so the client's next action must name it.
		Session next = new Session(session.id(), session.revision() + 1, session.npc(), session.visit(), session.lore());
		SESSIONS.put(player.getUUID(), next);
		// Lore sessions run no command; every action except "close" just redraws the line.
		if (session.lore() == null) {
			FriendsQuestService.command(player, session.npc().toString(), action.action());
		}
		// The command may have changed the friend's state; a null view means the guest no longer
		// counts, which ends the session.
		FriendsQuestPayloads.View view = session.lore() != null ? lore(npc, next, false) : view(world, player, npc, next, false);
		if (view == null) {
			SESSIONS.remove(player.getUUID());
			return;
		}
		ServerPlayNetworking.send(player, view);
	}

	/** Once a second: ends the sessions of players who left, and of those away from their guest. */
	public static void tick(MinecraftServer server) {
		// Drops a session when the player is gone, the guest is missing or dead, or the squared
		// distance is over 64, which is 8 blocks.
		SESSIONS.entrySet().removeIf(entry -> {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null || !(player.level() instanceof ServerLevel world)) return true;
			Entity npc = world.getEntity(entry.getValue().npc());
			return npc == null || !npc.isAlive() || player.distanceToSqr(npc) > REACH_SQR;
		});
	}

	public static void disconnected(UUID player) {
		SESSIONS.remove(player);
	}

	public static void stopped(MinecraftServer server) {
		SESSIONS.clear();
	}

	private static FriendsQuestPayloads.View lore(KingdomNpcEntity npc, Session session, boolean initial) {
		// The fixed speaker "ravel", chapter 0, and empty lists mean the client shows only the
		// line and offers no quest buttons.
		return new FriendsQuestPayloads.View(session.id(), session.revision(), initial, true, "ravel", 0, false,
				npc.getDisplayName(), Component.translatable("screen.village-quest.friends.conversation"),
				session.lore(), List.of(), Component.empty(), List.of(), List.of(), List.of());
	}

	/** The friend's view as the chat dialogue shows it; null when the guest is not a friend (any more). */
	private static FriendsQuestPayloads.View view(ServerLevel world, ServerPlayer player, KingdomNpcEntity npc,
			Session session, boolean initial) {
		// Empty when the NPC is not an available kingdom person; no view is built then.
		var person = KingdomNpcService.available(world, npc);
		if (person.isEmpty()) return null;
		int guest = person.get().guest();
		// Guest index 0 is Lutte, 1 is Simon and 2 is Marius. Any other index gives no view.
		String who = guest == 1 ? "simon" : guest == 0 ? "lutte" : guest == 2 ? "marius" : "";
		if (who.isEmpty()) return null;
		var p = FriendsQuestService.progress(world, player.getUUID());
		int stage = p.stage(who);
		boolean active = p.active(who);
		// Simon's herb request follows his last chapter when its number is 1. Otherwise stage 3
		// means the friend is done. The chapter is capped at 3: stage 0 gives chapter 1, and
		// stages 2 and 3 both give 3.
		boolean herbs = who.equals("simon") && stage >= 3 && p.number("simon.herbs") == 1;
		boolean complete = stage >= 3 && !herbs;
		int chapter = Math.min(3, stage + 1);
		String quest = herbs ? "simon.herbs" : who + "." + chapter;

		// The herb request has a single objective line; a finished friend has none.
		List<Component> objectives = stage < 3 ? FriendsQuestService.lines(world, player, p, who)
				: herbs ? List.of(FriendsQuestService.tr("simon.herbs.objective")) : List.of();
		List<Component> notices = new ArrayList<>();
		List<FriendsQuestPayloads.Option> options = new ArrayList<>();
		if (who.equals("lutte") && active && stage == 1) {
			if (!LutteCoastalQuest.hasMap(player, p)) {
				// The pending notice wins whenever a replacement is already due. Otherwise two or
				// more earlier replacements choose the expensive wording.
				notices.add(FriendsQuestService.tr(p.text("lutte.replacementDue").isBlank()
						? p.number("lutte.replacements") >= 2 ? "lutte.replace.expensive" : "lutte.replace"
						: "lutte.replace.pending"));
				options.add(new FriendsQuestPayloads.Option("replace", FriendsQuestService.tr("lutte.replace.button"), true));
			}
			// The survey button needs both the cursor threshold and fewer than three targets.
			if (p.number("lutte.cursor") >= 8192 && p.number("lutte.targets") < 3) {
				options.add(new FriendsQuestPayloads.Option("survey", FriendsQuestService.tr("lutte.survey.button"), true));
			}
		}
		// Marius's raid buttons appear only in chapter 3, outside peaceful mode, outside raid
		// phase 2, and before any victory.
		if (who.equals("marius") && active && stage == 2 && !MariusQuestService.peaceful(world)
				&& p.number("marius.raidPhase") != 2 && p.number("marius.victory") == 0) {
			options.add(new FriendsQuestPayloads.Option("ready", FriendsQuestService.tr("marius.ready"), true));
			options.add(new FriendsQuestPayloads.Option("prepare", FriendsQuestService.tr("marius.prepare"), true));
		}
		if (stage < 3) {
			// The turn-in button is sent disabled until the friend's requirements are met. A
			// friend not yet started offers acceptance instead.
			options.add(active
					? new FriendsQuestPayloads.Option("claim", FriendsQuestService.tr("turn_in"),
							FriendsQuestService.ready(world, player, who))
					: new FriendsQuestPayloads.Option("accept", FriendsQuestService.tr("accept"), true));
		} else if (herbs) {
			// Enabled only when the player carries all three plants in full.
			options.add(new FriendsQuestPayloads.Option("herbs", FriendsQuestService.tr("turn_in"),
					FriendsQuestService.has(player, plants())));
		}
		if (active) notices.add(Component.translatable("screen.village-quest.friends.in_progress"));

		// Deliveries: Simon's first plants and the herb request, Lutte's masterpiece materials.
		Map<Item, Integer> costs = who.equals("simon") && (stage == 0 || herbs) ? plants()
				: who.equals("lutte") && stage == 2 ? FriendsQuestService.forgeCosts() : Map.of();
		List<FriendsQuestPayloads.Progress> progress = new ArrayList<>();
		// This fixed list sets the row order. Items missing from the costs are skipped, and at
		// most three rows are sent. Simon at stage 0 gets dandelion, poppy and fern, each counted
		// against 8.
		for (Item item : List.of(Items.DANDELION, Items.POPPY, Items.FERN, Items.ANCIENT_DEBRIS, Items.REDSTONE,
				Items.AMETHYST_SHARD)) {
			if (costs.containsKey(item) && progress.size() < 3) {
				progress.add(new FriendsQuestPayloads.Progress(new ItemStack(item),
						DailyQuestService.countInventoryItem(player, item), costs.get(item)));
			}
		}

		// A finished friend shows no reward. A chapter already paid for since a personal reset
		// shows the replay message. The herb request always shows its own reward text.
		Component reward = complete ? Component.empty()
				: !herbs && PersonalResetReceipts.friendPaid(QuestState.get(world.getServer())
						.getPlayerData(player.getUUID()), who, stage)
				? Component.translatable("message.village-quest.personal_reset.replay")
				: FriendsQuestService.tr(quest + ".reward");
		// A finished friend gets the generic conversation title and an empty reward set.
		return new FriendsQuestPayloads.View(session.id(), session.revision(), initial, true, who, chapter, active,
				person.get().displayName(),
				complete ? Component.translatable("screen.village-quest.friends.conversation") : FriendsQuestService.tr(quest + ".title"),
				FriendsQuestService.dialogue(world, p, who), cap(objectives), reward, cap(notices), progress, options,
				complete ? FriendsQuestPayloads.Rewards.EMPTY
						: FriendsQuestRewards.create(world.registryAccess(), who, chapter, herbs, player.getUUID()));
	}

	/** Simon's plants, as FriendsQuestService asks for them. */
	private static Map<Item, Integer> plants() {
		// Eight of each plant.
		return Map.of(Items.DANDELION, 8, Items.POPPY, 8, Items.FERN, 8);
	}

	private static List<Component> cap(List<Component> lines) {
		// Longer lists are cut to their first 12 lines as a subList view.
		return lines.size() > 12 ? lines.subList(0, 12) : lines;
	}
}
