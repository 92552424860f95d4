/*
 * Builds a fixture friends-quest view from a preview state string, with no server involved. The
 * state picks the character, chapter and the complete, active and herbs flags, which then select
 * translation keys and which objectives, notices, item progress and options are filled in. Rewards
 * are only built when registries are available; the one-argument overload takes them from the
 * client's current level, if any.
 */
package de.raldaro.client.screen;

import de.raldaro.caravan.NpcNames;
import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.quest.special.FriendsQuestRewards;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;

final class FriendsQuestPreview {
	private FriendsQuestPreview() {
	}

	private static net.minecraft.network.chat.Component tr(String suffix, Object... args) {
		return Component.translatable("quest.village-quest.friends." + suffix, args);
	}

	private static net.minecraft.network.chat.Component ui(String suffix, Object... args) {
		return Component.translatable("screen.village-quest.friends." + suffix, args);
	}

	static FriendsQuestPayloads.View view(String state) {
		Minecraft client = Minecraft.getInstance();
		// Without a client or loaded level, registries are null and the view gets empty rewards.
		return view(state, client != null && client.level != null ? client.level.registryAccess() : null);
	}

	/**
	 * Builds fixture data for the friends quest screen in the given preview state.
	 */
	static FriendsQuestPayloads.View view(String state, HolderLookup.Provider registries) {
		// Prefixes lutte and marius pick those characters, exactly ravel_lore picks ravel, and
		// every other state, including friends_complete, falls back to simon.
		String who = state.startsWith("lutte") ? "lutte" : state.startsWith("marius") ? "marius"
				: state.equals("ravel_lore") ? "ravel" : "simon";
		// E.g. lutte_map gives chapter 2 and simon_offer falls to the default of 1.
		int chapter = switch (state) {
			case "ravel_lore" -> 0;
			case "simon_active", "lutte_map", "marius_healing" -> 2;
			case "simon_friends", "simon_herbs", "lutte_masterpiece", "marius_raid", "friends_complete" -> 3;
			default -> 1;
		};
		// Complete views get no objectives, no options and an empty reward text.
		boolean complete = state.equals("friends_complete") || who.equals("ravel");
		boolean herbs = state.equals("simon_herbs");
		boolean active = state.equals("simon_active") || state.equals("simon_friends")
				|| state.equals("lutte_map") || state.equals("marius_healing") || state.equals("marius_raid");
		// Keys look like marius.2 for marius_healing; the herbs state uses its own simon.herbs
		// key.
		String quest = herbs ? "simon.herbs" : who + "." + chapter;
		ArrayList<net.minecraft.network.chat.Component> objectives = new ArrayList<>();
		ArrayList<net.minecraft.network.chat.Component> notices = new ArrayList<>();
		ArrayList<FriendsQuestPayloads.Progress> progress = new ArrayList<>();
		ArrayList<FriendsQuestPayloads.Option> options = new ArrayList<>();
		if (!complete) {
			objectives.add(tr(quest + ".objective"));
			// Option id is herbs, claim when active, or accept; the third argument is false only
			// for active states.
			options.add(new FriendsQuestPayloads.Option(herbs ? "herbs" : active ? "claim" : "accept",
					tr(active || herbs ? "turn_in" : "accept"), !active));
		}
		if (state.equals("simon_offer") || herbs)
			for (String item : List.of("dandelion", "poppy", "fern"))
				progress.add(new FriendsQuestPayloads.Progress("minecraft:" + item, herbs ? 8 : 0, 8));
		// Fixed sample numbers for the preview text.
		if (state.equals("simon_active")) objectives.add(tr("walking", 12_734, 20_000));
		if (state.equals("simon_friends")) objectives.add(tr("villages", 2, 2));
		if (state.equals("lutte_map")) {
			objectives.add(tr("lutte.signals", 1));
			objectives.add(tr("lutte.targets", 2));
			notices.add(tr("lutte.replace"));
			options.add(new FriendsQuestPayloads.Option("replace", ui("replace"), true));
			options.add(new FriendsQuestPayloads.Option("survey", ui("survey"), true));
		}
		if (state.equals("lutte_masterpiece")) {
			progress.add(new FriendsQuestPayloads.Progress("minecraft:ancient_debris", 2, 2));
			progress.add(new FriendsQuestPayloads.Progress("minecraft:redstone", 16, 16));
			progress.add(new FriendsQuestPayloads.Progress("minecraft:amethyst_shard", 8, 8));
		}
		if (state.equals("marius_healing")) objectives.add(tr("marius.healing", 30));
		if (state.equals("marius_raid")) {
			objectives.add(tr("marius.raiders", 0));
			objectives.add(tr("marius.preparation"));
			options.add(new FriendsQuestPayloads.Option("ready", tr("marius.ready"), true));
			options.add(new FriendsQuestPayloads.Option("prepare", tr("marius.prepare"), true));
		}
		if (active) notices.add(ui("in_progress"));
		// Maps preview names to the keys NpcNames.guest expects; unknown values become ravel.
		String internalName = switch (who) {
			case "simon" -> "siven";
			case "lutte" -> "lutren";
			case "marius" -> "marven";
			default -> "ravel";
		};
		Component name = NpcNames.guest(internalName);
		// Ravel gets a guest message built with a sample village name; complete or herbs states
		// use the character's again line, and others use the quest's dialogue.
		net.minecraft.network.chat.Component dialogue = who.equals("ravel")
				? Component.translatable("message.village-quest.guest.ravel.again", name,
						Component.translatable("screen.village-quest.ui_tour.sample.village"))
				: complete || herbs ? tr(who + ".again") : tr(quest + ".dialogue");
		if (who.equals("ravel"))
			dialogue = dialogue.copy().append(" ")
					.append(Component.translatable("message.village-quest.guest.ravel.music"));
		// The same fixed UUID is the view's session and the reward seed, so every preview of a
		// state gets the same rewards.
		return new FriendsQuestPayloads.View(new UUID(0, 77), 0, true, true, who, chapter, active, name,
				complete ? ui("conversation") : tr(quest + ".title"), dialogue, objectives,
				complete ? net.minecraft.network.chat.Component.empty() : tr(quest + ".reward"), notices, progress,
				options, !complete && registries != null
						? FriendsQuestRewards.create(registries, who, chapter, herbs, new UUID(0, 77))
						: FriendsQuestPayloads.Rewards.EMPTY);
	}
}
