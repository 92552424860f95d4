/*
 * A record holding the journal payload's fields except its active quests, built from the payload
 * field by field in of; its list components are fixed when it is made.
 */
package de.raldaro.client.screen;

import de.raldaro.network.Payloads;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * What the journal shows: the journal payload's fields without the active quests, in its order
 * (see Payloads.JournalPayload).
 */
public record JournalScreenData(int day, int dailyCompleted, int weeklyCompleted, int storyCompleted,
		long balance, int villagesKnown, int villagesTrusted, int routesActive, int caravanTrips,
		int relicsFound, boolean trackerEnabled, boolean minimapEnabled, boolean partyActive,
		boolean guildMember, boolean atlasUnlocked, boolean networkUnlocked,
		boolean dailyActive, Component dailyTitle, Component dailyProgress,
		boolean weeklyActive, Component weeklyTitle, Component weeklyProgress,
		boolean storyActive, Component storyTitle, Component storyProgress,
		boolean pilgrimActive, Component pilgrimTitle, Component pilgrimProgress,
		boolean specialActive, Component specialTitle, Component specialProgress,
		boolean questsSection, boolean partySection, boolean atlasSection, boolean trustSection,
		boolean chartersSection, boolean guideSection, boolean networkSection, boolean guildPathSection,
		List<Payloads.GuildPathNodeData> guildPath, Component guildPathHint, Payloads.NetworkSummaryData network,
		List<Payloads.NetworkVillageData> villages, List<Component> guild) {
	/**
	 * Each list is replaced by an unmodifiable copy, so changes to the payload's lists don't reach
	 * the screen's data; List.copyOf throws on a null list or a null element.
	 */
	public JournalScreenData {
		guildPath = List.copyOf(guildPath);
		villages = List.copyOf(villages);
		guild = List.copyOf(guild);
	}

	/**
	 * Arguments go by position, so they must follow the component order exactly; many neighbours
	 * share a type, such as the eight section flags, and swapping two of those still compiles but
	 * opens the wrong tabs.
	 */
	public static JournalScreenData of(Payloads.JournalPayload p) {
		return new JournalScreenData(p.day(), p.dailyCompleted(), p.weeklyCompleted(), p.storyCompleted(),
			p.balance(), p.villagesKnown(), p.villagesTrusted(), p.routesActive(), p.caravanTrips(),
			p.relicsFound(), p.trackerEnabled(), p.minimapEnabled(), p.partyActive(),
			p.guildMember(), p.atlasUnlocked(), p.networkUnlocked(),
			p.dailyActive(), p.dailyTitle(), p.dailyProgress(),
			p.weeklyActive(), p.weeklyTitle(), p.weeklyProgress(),
			p.storyActive(), p.storyTitle(), p.storyProgress(),
			p.pilgrimActive(), p.pilgrimTitle(), p.pilgrimProgress(),
			p.specialActive(), p.specialTitle(), p.specialProgress(),
			p.questsSection(), p.partySection(), p.atlasSection(), p.trustSection(),
			p.chartersSection(), p.guideSection(), p.networkSection(), p.guildPathSection(),
			p.guildPath(), p.guildPathHint(), p.network(), p.villages(), p.guild());
	}
}
