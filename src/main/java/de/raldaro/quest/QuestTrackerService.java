package de.raldaro.quest;

import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.network.Payloads;
import de.raldaro.pilgrim.PilgrimContractService;
import de.raldaro.quest.daily.DailyQuestDefinition;
import de.raldaro.quest.daily.DailyQuestGenerator;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.special.FriendsQuestProgress;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.quest.story.StoryLane;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestDefinition;
import de.raldaro.quest.weekly.WeeklyQuestGenerator;
import de.raldaro.quest.weekly.WeeklyQuestService;

import java.util.ArrayList;
import java.util.HashMap;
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
 * The quest tracker HUD: one row per running quest with its short objective. Whether it shows is
 * the player's saved setting; the rows last sent are kept so unchanged rows are not sent again.
 */
public final class QuestTrackerService {
    /** Set once the player chose the tracker state; a client default no longer overrides it. */
    private static final String CHOSEN = "config.quest_tracker_chosen";

    /**
     * The payload last sent per player; an equal payload is not sent again.
     */
    private static final Map<UUID, Payloads.QuestTrackerPayload> LAST_SENT = new HashMap<>();

    private QuestTrackerService() {}

    /** Once a second, re-sends the rows of every player whose objectives changed. */
    public static void onServerTick(MinecraftServer server) {
        // Every 20 overworld ticks, which is once a second at 20 ticks per second. All players are
        // refreshed against the overworld.
        if (server.overworld().getGameTime() % 20L != 0L) return;
        // The list is copied so changes to it during a refresh cannot disturb the loop.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            refresh(server.overworld(), player);
        }
    }

    public static void handleDisconnect(UUID player) {
        LAST_SENT.remove(player);
    }

    public static void resetAllRuntimeState() {
        LAST_SENT.clear();
    }

    /** Sends the current rows when they differ from the last ones sent. */
    public static void refresh(ServerLevel world, ServerPlayer player) {
        // Clients without the tracker channel get nothing, and nothing is recorded as sent for
        // them.
        if (world == null || player == null || !ServerPlayNetworking.canSend(player, Payloads.QuestTrackerPayload.ID)) return;
        boolean enabled = data(world, player).isQuestTrackerEnabled();
        List<TrackerEntry> rows = entries(world, player);
        Payloads.QuestTrackerPayload payload = new Payloads.QuestTrackerPayload(enabled, rows);
        // The payload holds both the enabled flag and the rows, so a toggle alone is sent again.
        if (payload.equals(LAST_SENT.get(player.getUUID()))) return;
        LAST_SENT.put(player.getUUID(), payload);
        // The sound check runs only when the payload changed, so a player's first send sets the
        // sound baseline.
        QuestSoundFeedback.observe(player, rows);
        ServerPlayNetworking.send(player, payload);
    }

    /** Turns the tracker on for a newly accepted quest, unless the player chose its state. */
    public static void enableForAcceptedQuest(ServerLevel world, ServerPlayer player) {
        PlayerQuestData data = data(world, player);
        // This only ever turns the tracker on. A tracker the player turned off by choice stays
        // off.
        if (!data.hasMilestoneFlag(CHOSEN) && !data.isQuestTrackerEnabled()) {
            data.setQuestTrackerEnabled(true);
            QuestState.get(world.getServer()).setDirty();
        }
        refresh(world, player);
    }

    /** The player's own choice (setup screen, toggle); it is kept over later client defaults. */
    public static void setEnabled(ServerLevel world, ServerPlayer player, boolean enabled) {
        PlayerQuestData data = data(world, player);
        data.setQuestTrackerEnabled(enabled);
        // Any explicit choice, on or off, sets the flag, so client defaults are ignored from then
        // on.
        data.setMilestoneFlag(CHOSEN, true);
        QuestState.get(world.getServer()).setDirty();
        refresh(world, player);
    }

    /** The journal's button: an open journal shows the new state. */
    public static void toggle(ServerLevel world, ServerPlayer player) {
        setEnabled(world, player, !data(world, player).isQuestTrackerEnabled());
        QuestBookHelper.refreshQuestBook(world, player);
    }

    /** The client's default applies only while the player never chose the tracker state. */
    public static void applyClientDefault(ServerLevel world, ServerPlayer player, boolean enabledByDefault) {
        PlayerQuestData data = data(world, player);
        // Saved state is marked dirty only on a real change, but the tracker is refreshed either
        // way.
        if (!data.hasMilestoneFlag(CHOSEN) && data.isQuestTrackerEnabled() != enabledByDefault) {
            data.setQuestTrackerEnabled(enabledByDefault);
            QuestState.get(world.getServer()).setDirty();
        }
        refresh(world, player);
    }

    /** Hides the tracker and forgets what was sent, e.g. after a personal restart. */
    public static void closeTracker(ServerPlayer player) {
        // Forgetting the last payload makes the next refresh send in full even if its rows match
        // the earlier ones.
        LAST_SENT.remove(player.getUUID());
        if (ServerPlayNetworking.canSend(player, Payloads.QuestTrackerPayload.ID)) {
            ServerPlayNetworking.send(player, new Payloads.QuestTrackerPayload(false, List.of()));
        }
    }

    public static List<TrackerEntry> entries(ServerLevel world, ServerPlayer player) {
        return activeQuests(world, player).stream().map(JournalActiveQuest::entry).toList();
    }

    /**
     * The player's running quests as the journal lists them: daily, weekly, story, the pilgrim
     * contract, the friends' quests and the encounter quest, each with its progress lines and
     * cancel code (0 daily, 1 weekly, 2 encounter, -1 none).
     */
    public static List<JournalActiveQuest> activeQuests(ServerLevel world, ServerPlayer player) {
        UUID id = player.getUUID();
        List<JournalActiveQuest> out = new ArrayList<>();
        DailyQuestService.DailyQuestType daily = DailyQuestService.activeQuest(world, id);
        DailyQuestDefinition dailyDefinition = daily == null ? null : DailyQuestGenerator.definition(daily);
        if (dailyDefinition != null) {
            // A daily has exactly one progress line.
            List<Component> progress = List.of(dailyDefinition.progressLine(world, id));
            // The id uses the lower-case enum name, not the text segment: WHEAT_HARVEST gives
            // "daily:wheat_harvest".
            out.add(quest("daily:" + lower(daily.name()), "daily", dailyDefinition.title(), progress, 0));
        }
        WeeklyQuestService.WeeklyQuestType weekly = WeeklyQuestService.activeQuest(world, id);
        WeeklyQuestDefinition weeklyDefinition = weekly == null ? null : WeeklyQuestGenerator.definition(weekly);
        if (weeklyDefinition != null) {
            out.add(quest("weekly:" + lower(weekly.name()), "weekly", weeklyDefinition.title(),
                    weeklyDefinition.progressLines(world, id), 1));
        }
        PlayerQuestData data = data(world, player);
        // There is at most one row per lane, in StoryLane order, and a lane without a current
        // chapter is skipped.
        for (StoryLane lane : StoryLane.values()) {
            StoryArcType arc = data.getStoryLane(lane);
            StoryChapterDefinition chapter = arc == null ? null : StoryQuestService.chapter(world, id, arc);
            if (chapter != null) {
                List<Component> progress = chapter.progressLines(world, id);
                // The artifact journey names its own next step.
                out.add(quest("story:" + arc.id(), "story", chapter.title(), progress,
                        arc == StoryArcType.ARTIFACT_JOURNEY ? ArtifactJourneyService.shortObjective(data)
                                : QuestShortObjective.current(progress), -1));
            }
        }
        out.addAll(PilgrimContractService.journal(world, player));
        FriendsQuestProgress friends = FriendsQuestService.progress(world, id);
        // The title key takes the next stage: stage 0 gives "simon.1.title".
        for (String who : List.of("simon", "lutte", "marius")) {
            if (friends.active(who)) {
                out.add(new JournalActiveQuest(new TrackerEntry("special:friends_" + who, "special",
                        FriendsQuestService.tr(who + "." + (friends.stage(who) + 1) + ".title"),
                        FriendsQuestService.shortObjective(player, friends, who)),
                        FriendsQuestService.lines(world, player, friends, who), -1));
            }
        }
        // The herbs quest runs only while the number is exactly 1. It is a row of its own beside
        // Simon's stage row.
        if (friends.number("simon.herbs") == 1) {
            out.add(new JournalActiveQuest(new TrackerEntry("special:friends_simon_herbs", "special",
                    FriendsQuestService.tr("title"), FriendsQuestService.shortObjective(player, friends, "simon")),
                    List.of(FriendsQuestService.tr("simon.herbs.objective")), -1));
        }
        out.addAll(EncounterQuestService.journal(player));
        // Rows past MAX_ENTRIES are cut from the end, so encounter quests go first. The cut list
        // is a copy, not a view of out.
        return out.size() > TrackerEntry.MAX_ENTRIES ? List.copyOf(out.subList(0, TrackerEntry.MAX_ENTRIES)) : out;
    }

    private static JournalActiveQuest quest(String id, String category, Component title, List<Component> progress,
            int cancel) {
        return quest(id, category, title, progress, QuestShortObjective.current(progress), cancel);
    }

    private static JournalActiveQuest quest(String id, String category, Component title, List<Component> progress,
            Component shortObjective, int cancel) {
        // At most 64 detail lines go to the journal, while the short objective was taken from the
        // full list.
        List<Component> details = progress.size() > 64 ? progress.subList(0, 64) : progress;
        return new JournalActiveQuest(new TrackerEntry(id, category, title, shortObjective), details, cancel);
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static PlayerQuestData data(ServerLevel world, ServerPlayer player) {
        return QuestState.get(world.getServer()).getPlayerData(player.getUUID());
    }
}
