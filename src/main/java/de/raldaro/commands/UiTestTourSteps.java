/*
 * Fixed, ordered list of UI test tour screens, each named by a family and a state, with a helper
 * that steps an index through it.
 */
package de.raldaro.commands;

import java.util.List;

public final class UiTestTourSteps {
    private UiTestTourSteps() {}

    public record Step(String family, String state) {}

    /**
     * List order is tour order. Index 0 is the friends offer screen and the last index is the
     * admin journal overview, so reordering entries changes what each index shows.
     */
    public static final List<Step> ALL = List.of(
        new Step("friends", "simon_offer"), new Step("friends", "simon_active"),
        new Step("friends", "simon_friends"), new Step("friends", "simon_herbs"),
        new Step("friends", "lutte_offer"), new Step("friends", "lutte_map"),
        new Step("friends", "lutte_masterpiece"), new Step("friends", "marius_offer"),
        new Step("friends", "marius_healing"), new Step("friends", "marius_raid"),
        new Step("friends", "friends_complete"), new Step("friends", "ravel_lore"),
        new Step("market", "goods"), new Step("market", "limited"),
        new Step("market", "details"), new Step("journal", "overview"),
        new Step("journal", "network"), new Step("journal", "quests"),
        new Step("journal", "quests_reset"), new Step("journal", "atlas"),
        new Step("journal", "atlas_trust"), new Step("journal", "atlas_charters"),
        new Step("journal", "guide"), new Step("questmaster", "available"),
        new Step("questmaster", "active"), new Step("questmaster", "locked"),
        new Step("questmaster", "daily_reset"), new Step("questmaster", "weekly_reset"),
        new Step("trust", "neutral"), new Step("trust", "amends"),
        new Step("trust", "resettlement"), new Step("pilgrim", "goods"),
        new Step("pilgrim", "contract"), new Step("prosperity", "upgrades"),
        new Step("prosperity", "services"), new Step("prosperity", "collection"),
        new Step("noticeboard", "known"), new Step("noticeboard", "trusted"),
        new Step("noticeboard", "allied"), new Step("noticejourney", "welcome"),
        new Step("noticejourney", "greeting"), new Step("noticejourney", "available"),
        new Step("noticejourney", "active"), new Step("noticejourney", "choice"),
        new Step("noticejourney", "ready"), new Step("noticejourney", "paused"),
        new Step("noticejourney", "away"), new Step("dispatch", "available"),
        new Step("dispatch", "active"), new Step("caravan", "travel"),
        new Step("caravan", "cargo"), new Step("caravan", "incident"),
        new Step("caravan", "paused"), new Step("wayshrine", "owner"),
        new Step("wayshrine", "guest"), new Step("routes", "network"),
        new Step("guildpath", "progress"), new Step("building", "founding"),
        new Step("building", "council"), new Step("building", "inn"),
        new Step("building", "market_anchor"), new Step("building", "storehouse"),
        new Step("building", "places"), new Step("building", "travel"),
        new Step("building", "projects"), new Step("building", "relations"),
        new Step("building", "relations_net"), new Step("building", "diplomacy"),
        new Step("building", "crisis"), new Step("building", "naming"),
        new Step("building", "release"), new Step("building", "village_choice"),
        new Step("building", "check_help"), new Step("villagecheck", "overview"),
        new Step("reward", "choice"), new Step("adminjournal", "overview")
    );

    /**
     * Moves at most one step: signum maps any positive direction to +1 and any negative to -1, and
     * zero stays put. The long cast keeps current + 1 from overflowing. Clamping also pulls an
     * out-of-range current back into the list. For example, current 0 with direction -5 gives -1,
     * clamped to 0.
     */
    public static int move(int current, int direction) {
        return Math.clamp((long) current + Integer.signum(direction), 0, ALL.size() - 1);
    }
}
