/*
 * Keeps a snapshot per player of which quest-master offers are open and sends a gold chat line
 * when one opens. handleJoin records the first snapshot and announces everything already open.
 * onServerTick then recomputes the snapshot once every 20 game ticks, but only for players who
 * already have one, and announces only the changes. handleDisconnect and resetRuntimeState drop
 * snapshots, so a player is checked again only after handleJoin runs for them.
 */
package de.raldaro.quest;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.questmaster.QuestMasterProgressionService;
import de.raldaro.util.QuestCalendarService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a player in chat when a daily, the weekly or a story chapter can be taken at the quest
 * master: once at join for what is open, then whenever something newly opens.
 */
public final class QuestAvailabilityNotifier {
    /** What was open for a player when last checked. */
    private record Availability(boolean daily, boolean weekly, StoryArcType story) {}

    /**
     * A player's entry exists only between handleJoin and handleDisconnect or a reset; the tick
     * loop skips players without one.
     */
    private static final Map<UUID, Availability> LAST = new HashMap<>();

    private QuestAvailabilityNotifier() {}

    public static void handleJoin(ServerPlayer player) {
        Availability now = availability(player.level(), player);
        LAST.put(player.getUUID(), now);
        announce(player, now, null);
    }

    /** Once a second, announces what opened since the last check. */
    public static void onServerTick(MinecraftServer server) {
        // The overworld clock sets the once-a-second rhythm for every player, whatever dimension
        // they are in.
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            Availability before = LAST.get(player.getUUID());
            if (before == null) continue;
            Availability now = availability(player.level(), player);
            // The new snapshot is stored before announcing, so each opening is announced once and
            // not again on the next check.
            LAST.put(player.getUUID(), now);
            announce(player, now, before);
        }
    }

    public static void handleDisconnect(UUID player) {
        LAST.remove(player);
    }

    public static void resetRuntimeState() {
        LAST.clear();
    }

    private static Availability availability(ServerLevel world, ServerPlayer player) {
        UUID id = player.getUUID();
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(id);
        // The same gate as the day's offers: no daily running and none rewarded today.
        boolean daily = !data.hasActiveDailySlot() && data.getLastRewardDay() != QuestCalendarService.currentDay();
        // The weekly counts as open only when none is running and the weekly service still names
        // an offered type.
        boolean weekly = !WeeklyQuestService.isWeeklyActive(world, id) && WeeklyQuestService.offeredType(world, id) != null;
        // Story arcs are not looked up until the player has unlocked the story category; before
        // that the story slot stays null.
        StoryArcType story = QuestMasterProgressionService.isStoryCategoryUnlocked(world, id)
                ? StoryQuestService.availableArcType(world, id) : null;
        return new Availability(daily, weekly, story);
    }

    private static void announce(ServerPlayer player, Availability now, Availability before) {
        if (now.daily() && (before == null || !before.daily())) {
            send(player, Component.translatable("message.village-quest.available.daily"));
        }
        if (now.weekly() && (before == null || !before.weekly())) {
            send(player, Component.translatable("message.village-quest.available.weekly"));
        }
        // A story line is sent when the available arc differs from the last one, e.g. null to an
        // arc or one arc to another; an arc turning null sends nothing.
        if (now.story() != null && (before == null || before.story() != now.story())) {
            var definition = StoryQuestService.definition(now.story());
            if (definition != null) {
                send(player, Component.translatable("message.village-quest.available.story", definition.title()));
            }
        }
    }

    private static void send(ServerPlayer player, Component message) {
        // copy() gives a separate component to colour gold, so the passed component itself is not
        // restyled.
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.GOLD), false);
    }
}
