/*
 * Builds and serves the quest master screen over Fabric networking, and routes the screen's button
 * presses to the quest services. open issues a session number, stores it per player in SESSIONS
 * and sends a view. handleAction and handlePartyAction act on a payload only when its session
 * matches the stored one, run the action, then refresh the quest book and the open view, and
 * handleAction also refreshes the quest tracker. view gathers entries from the daily, weekly,
 * story, friends and earned-reward services, each entry carrying up to two action codes. Sessions
 * end on close, disconnect, a matching close report, or the once-a-second check for players who
 * left.
 */
package de.raldaro.questmaster;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;
import de.raldaro.party.QuestPartyService;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestCompletionMode;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.daily.DailyChoiceService;
import de.raldaro.quest.daily.DailyQuestDefinition;
import de.raldaro.quest.daily.DailyQuestGenerator;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.daily.FirstDailyChoiceService;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.special.SpecialQuestStatus;
import de.raldaro.quest.story.StoryArcDefinition;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.quest.story.StoryLane;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestDefinition;
import de.raldaro.quest.weekly.WeeklyQuestGenerator;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.util.QuestCalendarService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The quest master screen: the day's daily offers (or the first daily to choose, or the running
 * daily), the weekly, the story chapters, the friends' quests, earned rewards still to collect, and
 * the party panel. Each opening gets a session number; actions of another session are ignored.
 */
public final class QuestMasterUiService {
    /** Entry action codes (0 is no action). */
    static final int ACCEPT = 1;
    static final int CANCEL = 2;
    static final int COLLECT = 3;
    static final int TURN_IN = 4;
    /** Party action codes of the party panel. */
    static final int PARTY_INVITE = 1;
    /**
     * Party codes reuse the numbers of the entry codes; they arrive in a separate payload handled
     * by handlePartyAction.
     */
    static final int PARTY_ACCEPT = 2;
    static final int PARTY_DECLINE = 3;
    static final int PARTY_LEAVE = 4;
    static final int PARTY_REMOVE = 5;

    /**
     * Id prefix of the first-daily offers; the rest of the id is a DailyQuestType constant name.
     */
    private static final String FIRST_DAILY = "daily_first_";

    /**
     * The current session number per player; an action counts only when its session matches the
     * one stored here. The map is static, so it is shared by all players and emptied only by
     * close, the tick check or resetAllSessions.
     */
    private static final Map<UUID, Integer> SESSIONS = new HashMap<>();
    private static int nextSession = 1;

    private QuestMasterUiService() {}

    /** Opens the quest master for the player with a new session. */
    public static void open(ServerLevel world, ServerPlayer player) {
        // When the client cannot receive the quest master payload, nothing is sent and no session
        // is stored.
        if (world == null || player == null || !ServerPlayNetworking.canSend(player, Payloads.QuestMasterPayload.ID)) return;
        int session = nextSession++;
        // Wraps before Integer.MAX_VALUE: with nextSession at MAX_VALUE - 1, that number is
        // issued, the counter reaches MAX_VALUE and is reset to 1.
        if (nextSession == Integer.MAX_VALUE) nextSession = 1;
        // Replaces any earlier session of the player, so actions from an older screen stop
        // matching.
        SESSIONS.put(player.getUUID(), session);
        ServerPlayNetworking.send(player, view(world, player, session));
    }

    public static boolean isOpen(UUID player) {
        return SESSIONS.containsKey(player);
    }

    /** Re-sends the view of the open session, so the screen shows the changed state. */
    public static void refreshIfOpen(ServerLevel world, ServerPlayer player) {
        if (world == null || player == null) return;
        Integer session = SESSIONS.get(player.getUUID());
        // Without an open session nothing is sent, so a view is never pushed to a player whose
        // screen is closed.
        if (session == null) return;
        ServerPlayNetworking.send(player, view(world, player, session));
    }

    public static void close(ServerPlayer player) {
        if (player != null) SESSIONS.remove(player.getUUID());
    }

    /** The client reports that the screen of a session closed; an open report changes nothing. */
    public static void handleSession(ServerPlayer player, Payloads.QuestMasterSessionPayload payload) {
        // An open report starts a new session and sends a fresh view. A close report removes the
        // session only when its number is the current one, so a late close from an older screen
        // leaves a newer one open.
        if (payload.open()) {
            open(player.level(), player);
            return;
        }
        Integer session = SESSIONS.get(player.getUUID());
        if (session != null && session == payload.session() && !payload.open()) SESSIONS.remove(player.getUUID());
    }

    public static void handleAction(ServerPlayer player, Payloads.QuestMasterActionPayload payload) {
        Integer session = SESSIONS.get(player.getUUID());
        // Actions from a stale session, a dead player or a spectator are dropped before anything
        // changes.
        if (session == null || session != payload.session() || !player.isAlive() || player.isSpectator()) return;
        ServerLevel world = player.level();
        UUID id = player.getUUID();
        String entry = payload.entry();
        int action = payload.action();
        // Set only by a successful accept; it decides between turning the tracker on for the new
        // quest and just refreshing it.
        boolean accepted = false;
        // Earned-reward ids carry a prefix, and the remainder is what claimChoice receives; only
        // COLLECT by a player who owns the entry claims it.
        if (entry.startsWith(EarnedQuestRewards.PREFIX)) {
            if (action == COLLECT && EarnedQuestRewards.owns(world, player, entry)) {
                VanillaRewardService.claimChoice(world, player, entry.substring(EarnedQuestRewards.PREFIX.length()));
            }
        } else if (entry.startsWith(DailyChoiceService.PREFIX)) {
            accepted = action == ACCEPT && DailyChoiceService.accept(world, player, entry);
        } else if (entry.startsWith(FIRST_DAILY)) {
            DailyQuestService.DailyQuestType type = dailyType(entry.substring(FIRST_DAILY.length()));
            // An unknown type name makes dailyType return null, so the id is refused instead of
            // throwing.
            accepted = action == ACCEPT && type != null && FirstDailyChoiceService.accept(world, player, type);
        } else if (entry.equals("daily")) {
            if (action == TURN_IN) {
                DailyQuestService.turnIn(world, player);
            } else if (action == CANCEL && DailyQuestService.isDailyActive(world, id)) {
                DailyQuestService.cancelToday(world, id);
            }
        } else if (entry.equals("weekly")) {
            if (action == ACCEPT) {
                accepted = WeeklyQuestService.accept(world, player);
            } else if (action == TURN_IN) {
                WeeklyQuestService.turnIn(world, player);
            } else if (action == CANCEL && WeeklyQuestService.isWeeklyActive(world, id)) {
                WeeklyQuestService.cancelThisWeek(world, id);
            }
        } else if (entry.startsWith("story:") && QuestMasterProgressionService.isStoryCategoryUnlocked(world, id)) {
            StoryArcType arc = storyType(entry.substring(6));
            if (arc != null && action == ACCEPT) {
                accepted = StoryQuestService.accept(world, player, arc);
            } else if (arc != null && action == TURN_IN) {
                StoryQuestService.claim(world, player, arc);
            }
        }
        if (accepted) {
            QuestTrackerService.enableForAcceptedQuest(world, player);
        } else {
            QuestTrackerService.refresh(world, player);
        }
        // Whatever happened, the quest book and the open view are refreshed so the screen shows
        // the new state.
        QuestBookHelper.refreshQuestBook(world, player);
        refreshIfOpen(world, player);
    }

    public static void handlePartyAction(ServerPlayer player, Payloads.QuestMasterPartyActionPayload payload) {
        Integer session = SESSIONS.get(player.getUUID());
        if (session == null || session != payload.session()) return;
        ServerLevel world = player.level();
        switch (payload.action()) {
            case PARTY_INVITE -> QuestPartyService.invite(world, player, payload.target());
            case PARTY_ACCEPT -> QuestPartyService.accept(world, player, payload.target());
            case PARTY_DECLINE -> QuestPartyService.decline(player, payload.target());
            case PARTY_LEAVE -> QuestPartyService.leave(world, player);
            case PARTY_REMOVE -> QuestPartyService.kick(world, player, payload.target());
            // Unknown party codes do nothing but still refresh the book and the view below.
            default -> {
            }
        }
        QuestBookHelper.refreshQuestBook(world, player);
        refreshIfOpen(world, player);
    }

    /** Once a second, ends the sessions of players no longer on the server. */
    public static void onServerTick(MinecraftServer server) {
        // Runs once every 20 overworld game ticks, and not at all while no session is open.
        if (SESSIONS.isEmpty() || server.overworld().getGameTime() % 20L != 0L) return;
        SESSIONS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    public static void handleDisconnect(ServerPlayer player) {
        close(player);
    }

    public static void resetAllSessions() {
        SESSIONS.clear();
    }

    // ---- the view ----

    static Payloads.QuestMasterPayload view(ServerLevel world, ServerPlayer player, int session) {
        UUID id = player.getUUID();
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(id);
        // Entries are collected in screen order: daily, weekly, story when unlocked, the friends
        // quest, then earned rewards.
        List<Payloads.QuestMasterEntryData> entries = new ArrayList<>();
        daily(world, player, data, entries);
        weekly(world, player, entries);
        if (QuestMasterProgressionService.isStoryCategoryUnlocked(world, id)) story(world, player, data, entries);
        SpecialQuestStatus friends = FriendsQuestService.openStatus(world, id);
        // The friends entry only informs: both action codes are 0 and disabled.
        if (friends != null) {
            entries.add(entry("special:friends", "special", friends.title(), tr("source.friends"),
                    tr("status.active"), Component.empty(), List.of(), friends.lines(), List.of(),
                    0, 0, false, false, false));
        }
        entries.addAll(EarnedQuestRewards.entries(world, player));
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Seeding the four main categories with 0 in a LinkedHashMap keeps them in this order and
        // listed even when empty; any other category found in the entries is appended after them
        // in first-seen order.
        for (String category : List.of("daily", "weekly", "story", "special")) counts.put(category, 0);
        for (Payloads.QuestMasterEntryData entry : entries) counts.merge(entry.category(), 1, Integer::sum);
        List<Payloads.QuestMasterCategoryData> categories = new ArrayList<>();
        counts.forEach((category, count) -> categories.add(
                new Payloads.QuestMasterCategoryData(category, tr("category." + category), count)));
        // The entry list is cut to its first 256 items for the payload.
        return new Payloads.QuestMasterPayload(session, tr("title"), categories,
                entries.size() > 256 ? entries.subList(0, 256) : entries,
                QuestPartyService.view(world, player), CurrencyService.getBalance(world, id));
    }

    private static void daily(ServerLevel world, ServerPlayer player, PlayerQuestData data,
            List<Payloads.QuestMasterEntryData> entries) {
        UUID id = player.getUUID();
        DailyQuestService.DailyQuestType active = DailyQuestService.activeQuest(world, id);
        DailyQuestDefinition running = active == null ? null : DailyQuestGenerator.definition(active);
        // A running daily shows TURN_IN only in turn-in mode, enabled once complete, next to a
        // Cancel that is always enabled.
        if (running != null) {
            boolean turnIn = running.completionMode(world) == QuestCompletionMode.QUESTMASTER_TURN_IN;
            boolean complete = running.isComplete(world, player);
            entries.add(entry("daily", "daily", running.title(), tr("source.daily"),
                    tr(complete ? "status.ready" : "status.active"), Component.empty(),
                    running.descriptionLines(world, id), List.of(running.progressLine(world, id)),
                    VanillaRewardService.withSaved(world, id, "daily", List.of()),
                    turnIn ? TURN_IN : 0, CANCEL, turnIn && complete, true, false));
            return;
        }
        // No running daily but a reward today: a completed entry with the time to the next reset,
        // from remaining(false), where the weekly entry uses remaining(true).
        if (data.getLastRewardDay() == QuestCalendarService.currentDay()) {
            entries.add(entry("daily", "daily", tr("daily.completed_today"), tr("source.daily"),
                    tr("status.completed"), Component.empty(), List.of(),
                    List.of(tr("daily.next_reset", QuestCalendarService.remaining(false))), List.of(),
                    0, 0, false, false, true));
            return;
        }
        // Until the first daily is chosen, every type with a definition is offered in place of the
        // day's offers.
        if (FirstDailyChoiceService.canChoose(data)) {
            // The first daily may be any type, chosen freely.
            for (DailyQuestService.DailyQuestType type : DailyQuestService.DailyQuestType.values()) {
                DailyQuestDefinition definition = DailyQuestGenerator.definition(type);
                if (definition == null) continue;
                entries.add(offer(FIRST_DAILY + type.name(), definition.title(), definition.descriptionLines(world, id)));
            }
            return;
        }
        // Otherwise the day's offers are listed under their own entry ids, which handleAction
        // routes by DailyChoiceService.PREFIX.
        for (DailyChoiceService.Offer offer : DailyChoiceService.offers(world, id)) {
            DailyQuestDefinition definition = DailyQuestGenerator.definition(offer.type());
            if (definition == null) continue;
            entries.add(offer(offer.entryId(), definition.title(), definition.descriptionLines(world, id)));
        }
    }

    /**
     * Every daily offer is an accept-only entry: ACCEPT is enabled and there is no secondary
     * action.
     */
    private static Payloads.QuestMasterEntryData offer(String id, Component title, List<Component> description) {
        return entry(id, "daily", title, tr("source.daily"), tr("status.available"), Component.empty(),
                description, List.of(), List.of(), ACCEPT, 0, true, false, false);
    }

    private static void weekly(ServerLevel world, ServerPlayer player, List<Payloads.QuestMasterEntryData> entries) {
        UUID id = player.getUUID();
        WeeklyQuestService.WeeklyQuestType active = WeeklyQuestService.activeQuest(world, id);
        WeeklyQuestDefinition running = active == null ? null : WeeklyQuestGenerator.definition(active);
        // Same layout as a running daily: TURN_IN only in turn-in mode and enabled once complete,
        // and Cancel always enabled.
        if (running != null) {
            boolean turnIn = running.completionMode(world) == QuestCompletionMode.QUESTMASTER_TURN_IN;
            boolean complete = running.isComplete(world, player);
            entries.add(entry("weekly", "weekly", running.title(), tr("source.weekly"),
                    tr(complete ? "status.ready" : "status.active"), Component.empty(),
                    running.descriptionLines(world), running.progressLines(world, id),
                    VanillaRewardService.withSaved(world, id, "weekly", List.of()),
                    turnIn ? TURN_IN : 0, CANCEL, turnIn && complete, true, false));
            return;
        }
        WeeklyQuestService.WeeklyQuestType offered = WeeklyQuestService.offeredType(world, id);
        WeeklyQuestDefinition definition = offered == null ? null : WeeklyQuestGenerator.definition(offered);
        // The available weekly uses the same id "weekly" with ACCEPT, which handleAction passes to
        // WeeklyQuestService.accept.
        if (definition != null) {
            entries.add(entry("weekly", "weekly", definition.title(), tr("source.weekly"), tr("status.available"),
                    Component.empty(), definition.descriptionLines(world), List.of(), List.of(),
                    ACCEPT, 0, true, false, false));
        } else if (offered == null) {
            entries.add(entry("weekly", "weekly", tr("weekly.completed"), tr("source.weekly"),
                    tr("status.completed"), Component.empty(), List.of(),
                    List.of(tr("weekly.next_reset_in", QuestCalendarService.remaining(true))), List.of(),
                    0, 0, false, false, true));
        }
    }

    private static void story(ServerLevel world, ServerPlayer player, PlayerQuestData data,
            List<Payloads.QuestMasterEntryData> entries) {
        UUID id = player.getUUID();
        // One entry per story lane that holds an arc with a current chapter; its TURN_IN is
        // enabled only when the chapter is ready, otherwise the note carries the claim-blocked
        // message.
        for (StoryLane lane : StoryLane.values()) {
            StoryArcType arc = data.getStoryLane(lane);
            StoryArcDefinition definition = StoryQuestService.definition(arc);
            StoryChapterDefinition chapter = arc == null ? null : StoryQuestService.chapter(world, id, arc);
            if (definition == null || chapter == null) continue;
            boolean ready = StoryQuestService.isReadyForClaim(world, player, arc);
            entries.add(entry("story:" + arc.id(), "story", chapter.title(), definition.title(),
                    tr(ready ? "status.ready" : "status.active"), ready ? Component.empty()
                            : chapter.claimBlockedMessage(world, player),
                    chapter.descriptionLines(), chapter.progressLines(world, id),
                    VanillaRewardService.withSaved(world, id, "story", List.of()),
                    TURN_IN, 0, ready, false, false));
        }
        // The arc available to start gets an ACCEPT entry, enabled only if its chapter can be
        // accepted, and otherwise explained in the note.
        StoryArcType available = StoryQuestService.availableArcType(world, id);
        StoryArcDefinition availableDefinition = StoryQuestService.definition(available);
        StoryChapterDefinition next = available == null ? null : StoryQuestService.chapter(world, id, available);
        if (availableDefinition != null && next != null) {
            boolean may = next.canAccept(world, player);
            entries.add(entry("story:" + available.id(), "story", next.title(), availableDefinition.title(),
                    tr("status.available"), may ? Component.empty() : next.acceptBlockedMessage(world, player),
                    next.descriptionLines(), List.of(), List.of(), ACCEPT, 0, may, false, false));
        }
        // Other arcs are listed as locked only when they are not available, active, completed or
        // unlocked, and their definition asks for a locked entry.
        for (StoryArcType arc : StoryArcType.values()) {
            StoryArcDefinition definition = StoryQuestService.definition(arc);
            if (definition == null || arc == available || StoryQuestService.isActive(world, id, arc)
                    || StoryQuestService.isCompleted(world, id, arc) || definition.isUnlocked(world, id)
                    || !definition.shouldShowLockedEntry(world, id)) continue;
            entries.add(entry("story:" + arc.id(), "story", definition.title(), definition.title(),
                    tr("status.locked"), Component.empty(), List.of(definition.lockedEntryBody(world, id)),
                    List.of(), List.of(), 0, 0, false, false, false));
        }
    }

    private static Payloads.QuestMasterEntryData entry(String id, String category, Component title, Component source,
            Component status, Component note, List<Component> description, List<Component> progress,
            List<Component> rewards, int primary, int secondary, boolean primaryEnabled, boolean secondaryEnabled,
            boolean completed) {
        // The description, progress and reward lists are each cut to 64 lines, and the button
        // labels come from the action codes.
        return new Payloads.QuestMasterEntryData(id, category, title, source, status, true, note, cap(description),
                cap(progress), cap(rewards), primary, label(primary), primaryEnabled, secondary, label(secondary),
                secondaryEnabled, completed);
    }

    private static Component label(int action) {
        // Code 0 and any other unmapped code give an empty label.
        return switch (action) {
            case ACCEPT -> tr("accept");
            case CANCEL -> tr("cancel");
            case TURN_IN -> tr("turn_in");
            default -> Component.empty();
        };
    }

    private static List<Component> cap(List<Component> lines) {
        return lines.size() > 64 ? lines.subList(0, 64) : lines;
    }

    private static DailyQuestService.DailyQuestType dailyType(String name) {
        try {
            return DailyQuestService.DailyQuestType.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Matches the id upper-cased with Locale.ROOT, so the result does not depend on the server's
     * default locale; no match gives null.
     */
    private static StoryArcType storyType(String id) {
        try {
            return StoryArcType.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * All screen texts share one key prefix, so tr("accept") reads
     * "screen.village-quest.questmaster.accept".
     */
    private static Component tr(String key, Object... arguments) {
        return Component.translatable("screen.village-quest.questmaster." + key, arguments);
    }
}
