/*
 * Builds the journal view of a player from many services and sends it, keeping in OPEN the players
 * whose journal session is open so that later refreshes reach only them. openJournal adds the
 * player and sends the view. refreshQuestBook re-sends only to players in OPEN and drops a player
 * whose client can no longer receive the journal payload. closeJournal, handleDisconnect,
 * resetAllSessions and a once-a-second sweep of offline players remove entries. journal gathers
 * the quest slots, the village network from bond slots, route and relic totals, and party and
 * guild flags into one payload.
 */
package de.raldaro.quest;

import de.raldaro.caravan.TradeRouteData;
import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.guild.VillageGuildState;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.Payloads;
import de.raldaro.party.QuestPartyService;
import de.raldaro.pilgrim.PilgrimContractService;
import de.raldaro.quest.daily.DailyQuestDefinition;
import de.raldaro.quest.daily.DailyQuestGenerator;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.special.RelicQuestStage;
import de.raldaro.quest.special.ShardRelicQuestStage;
import de.raldaro.quest.special.SpecialQuestStatus;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryChapterDefinition;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestDefinition;
import de.raldaro.quest.weekly.WeeklyQuestGenerator;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.shrine.VillageBondLevel;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.util.QuestCalendarService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The journal book. Opening it sends the journal view and starts a book session; while the session
 * lasts, quest changes re-send the view. A session ends when the player closes the journal or
 * leaves it for another screen, leaves the server or the server resets its runtime state.
 */
public final class QuestBookHelper {
    /**
     * Player UUIDs with an open journal session; as a set, opening the journal twice leaves a
     * single entry.
     */
    private static final Set<UUID> OPEN = new HashSet<>();

    private QuestBookHelper() {}

    public static void openJournal(ServerLevel world, ServerPlayer player) {
        // If the client cannot receive the journal payload, no session starts and nothing is sent.
        if (world == null || player == null || !ServerPlayNetworking.canSend(player, Payloads.JournalPayload.ID)) return;
        OPEN.add(player.getUUID());
        ServerPlayNetworking.send(player, journal(world, player));
    }

    public static void closeJournal(ServerPlayer player) {
        if (player != null) OPEN.remove(player.getUUID());
    }

    /** Re-sends the journal only to a player whose book session is open. */
    public static void refreshQuestBook(ServerLevel world, ServerPlayer player) {
        if (world == null || player == null || !OPEN.contains(player.getUUID())) return;
        // A player whose client lost the journal channel leaves the session here, so later
        // refreshes return at the membership check.
        if (!ServerPlayNetworking.canSend(player, Payloads.JournalPayload.ID)) {
            OPEN.remove(player.getUUID());
            return;
        }
        ServerPlayNetworking.send(player, journal(world, player));
    }

    /** Once a second, ends the sessions of players no longer on the server. */
    public static void onServerTick(MinecraftServer server) {
        // When no session is open, the player-list lookups are skipped; otherwise the sweep runs
        // on game ticks divisible by 20.
        if (OPEN.isEmpty() || server.overworld().getGameTime() % 20L != 0L) return;
        OPEN.removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    public static void handleDisconnect(UUID player) {
        OPEN.remove(player);
    }

    public static void resetAllSessions() {
        OPEN.clear();
    }

    /** The journal view of the player, from the quest, village, route, party and guild state. */
    public static Payloads.JournalPayload journal(ServerLevel world, ServerPlayer player) {
        MinecraftServer server = world.getServer();
        UUID id = player.getUUID();
        PlayerQuestData data = QuestState.get(server).getPlayerData(id);
        long day = QuestCalendarService.currentDay();

        // daily slot: the running daily, or today's completion with the time to the next reset
        boolean dailyDone = data.getLastRewardDay() == day;
        DailyQuestService.DailyQuestType daily = DailyQuestService.activeQuest(world, id);
        DailyQuestDefinition dailyDefinition = daily == null ? null : DailyQuestGenerator.definition(daily);
        Component dailyTitle = dailyDefinition != null ? dailyDefinition.title()
                : dailyDone ? Component.translatable("screen.village-quest.questmaster.daily.completed_today")
                : Component.empty();
        // The daily passes false to QuestCalendarService.remaining and the weekly passes true,
        // each for its own reset line.
        Component dailyProgress = dailyDefinition != null ? dailyDefinition.progressLine(world, id)
                : dailyDone ? Component.translatable("screen.village-quest.questmaster.daily.next_reset",
                        QuestCalendarService.remaining(false))
                : Component.empty();

        WeeklyQuestService.WeeklyQuestType weekly = WeeklyQuestService.activeQuest(world, id);
        WeeklyQuestDefinition weeklyDefinition = weekly == null ? null : WeeklyQuestGenerator.definition(weekly);
        // The weekly shows as completed only when none is running and none is offered, as the
        // weekly service reports.
        boolean weeklyDone = weekly == null && WeeklyQuestService.offeredType(world, id) == null;
        Component weeklyTitle = weeklyDefinition != null ? weeklyDefinition.title()
                : weeklyDone ? Component.translatable("screen.village-quest.questmaster.weekly.completed")
                : Component.empty();
        // Only the first progress line of the weekly reaches the journal; first() turns a null or
        // empty list into an empty component.
        Component weeklyProgress = weeklyDefinition != null ? first(weeklyDefinition.progressLines(world, id))
                : weeklyDone ? Component.translatable("screen.village-quest.questmaster.weekly.next_reset_in",
                        QuestCalendarService.remaining(true))
                : Component.empty();

        StoryArcType story = StoryQuestService.activeArcType(world, id);
        StoryChapterDefinition chapter = story == null ? null : StoryQuestService.chapter(world, id, story);

        SpecialQuestStatus special = FriendsQuestService.openStatus(world, id);
        // PilgrimContractService.journal returns either no entry or exactly one, so only getFirst
        // is read below.
        List<JournalActiveQuest> pilgrim = PilgrimContractService.journal(world, player);

        // villages of the player's network, from the bond slots
        int known = VillageBondService.historicalVillageCount(data);
        // Counted apart for the network summary; the payload's combined figure is trusted plus
        // allied.
        int trusted = 0;
        int allied = 0;
        List<Payloads.NetworkVillageData> villages = new ArrayList<>();
        LivingKingdomsState kingdoms = LivingKingdomsState.get(server);
        // Walks bond slots 0 to known minus 1 and stops once 256 villages are listed.
        for (int i = 0; i < known && villages.size() < 256; i++) {
            UUID village;
            // A slot whose canonical id is not a valid UUID is skipped and counted nowhere, but
            // later slots keep their own index i.
            try {
                village = UUID.fromString(data.getTradeRouteString(VillageBondService.villageKey(i, "canonical_id")));
            } catch (IllegalArgumentException missing) {
                continue;
            }
            VillageBondLevel level = VillageBondService.knownBondLevel(data, village);
            if (level == VillageBondLevel.TRUSTED) trusted++;
            if (level == VillageBondLevel.ALLIED) allied++;
            int x = data.getTradeRouteInt(VillageBondService.villageKey(i, "x"));
            int z = data.getTradeRouteInt(VillageBondService.villageKey(i, "z"));
            // An empty name makes the entry fall back to the translated village label numbered i
            // plus 1, e.g. slot 0 shows as village 1.
            String name = kingdoms.village(village).map(LivingKingdomsState.VillageView::name).orElse("");
            // Horizontal distance only, truncated to an int: a player at x 3, z 4 and a village at
            // 0, 0 gives 5.
            int distance = (int) Math.sqrt(Math.pow(player.getX() - x, 2) + Math.pow(player.getZ() - z, 2));
            villages.add(new Payloads.NetworkVillageData(i, name.isEmpty()
                    ? Component.translatable("screen.village-quest.journal.village", i + 1) : Component.literal(name),
                    level.label(), Component.empty(), "", Component.empty(), level.id(), 0, distance, false,
                    village, List.of(), KingdomVillageService.journalStats(world, id, x, z)));
        }

        // A negative stored route count becomes 0; the payload gets this count, while trips are
        // summed over at most MAX_ROUTES routes, each negative value counted as 0.
        int routes = Math.max(0, data.getTradeRouteInt("route_count"));
        int trips = 0;
        for (int i = 0; i < Math.min(routes, TradeRouteData.MAX_ROUTES); i++) {
            trips += Math.max(0, TradeRouteData.routeInt(data, i, "trips"));
        }
        // Five relic quests add 1 each when completed, so relics ranges from 0 to 5; the shard
        // quest uses its own stage type and is compared directly.
        int relics = (data.getShardRelicQuestStage() == ShardRelicQuestStage.COMPLETED ? 1 : 0)
                + completed(data.getMerchantSealQuestStage()) + completed(data.getShepherdFluteQuestStage())
                + completed(data.getApiaristSmokerQuestStage()) + completed(data.getSurveyorCompassQuestStage());
        boolean party = QuestPartyService.inParty(id);
        var guild = VillageGuildState.get(server).guildFor(id);
        // atlas is true once any bond slot exists; network comes from whether the player has a
        // trade-route home.
        boolean atlas = known > 0;
        boolean network = TradeRouteData.hasHome(data);
        // The guild area always gets exactly one line: either the no-guild text or the member
        // count.
        List<Component> guildLines = guild.isEmpty()
                ? List.of(Component.translatable("command.village-quest.guild.none"))
                : List.of(Component.translatable("screen.village-quest.journal.guild.members", guild.get().members().size()));

        // The day is cast to int and the done flags are sent as 1 or 0; the arguments follow the
        // payload constructor's order, so reordering shifts every later field.
        return new Payloads.JournalPayload((int) day, dailyDone ? 1 : 0, weeklyDone ? 1 : 0,
                data.getStoryCompleted().size(), CurrencyService.getBalance(world, id), known, trusted + allied,
                routes, trips, relics, data.isQuestTrackerEnabled(), TradeRouteService.isMinimapEnabled(id),
                party, guild.isPresent(), atlas, network,
                dailyDefinition != null, dailyTitle, dailyProgress,
                weeklyDefinition != null, weeklyTitle, weeklyProgress,
                chapter != null, chapter != null ? chapter.title() : Component.empty(),
                chapter != null ? first(chapter.progressLines(world, id)) : Component.empty(),
                !pilgrim.isEmpty(), pilgrim.isEmpty() ? Component.empty() : pilgrim.getFirst().entry().title(),
                pilgrim.isEmpty() ? Component.empty() : first(pilgrim.getFirst().details()),
                special != null, special != null ? special.title() : Component.empty(),
                special != null ? first(special.lines()) : Component.empty(),
                true, party, atlas, known > 0, routes > 0, true, network, guild.isPresent(),
                List.of(), Component.empty(),
                new Payloads.NetworkSummaryData(known, trusted, allied,
                        Component.translatable("screen.village-quest.journal.network.title"),
                        Component.translatable("screen.village-quest.journal.network.status", known, trusted + allied),
                        Component.empty()),
                villages, guildLines, QuestTrackerService.activeQuests(world, player));
    }

    private static int completed(RelicQuestStage stage) {
        return stage == RelicQuestStage.COMPLETED ? 1 : 0;
    }

    /**
     * Shared by the weekly, story, pilgrim and special slots, so each slot shows only its first
     * line or nothing.
     */
    private static Component first(List<Component> lines) {
        return lines == null || lines.isEmpty() ? Component.empty() : lines.getFirst();
    }
}
