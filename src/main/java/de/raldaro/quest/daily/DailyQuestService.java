/*
 * Keeps one daily quest per player in a text slot of the form "TYPE:day" and derives everything
 * else from it: a slot counts as active only when its type parses and its day is today. Offers are
 * accepted through start, which first prepares the reward and only then fills the slot. Game
 * events and the server tick are passed to the running definition, and automatic dailies are paid
 * right after any event that might finish them. Turn-in and completion clear the slot, record
 * today as the reward day so no second daily starts, and pay through pay.
 */
package de.raldaro.quest.daily;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.quest.QuestCompletionMode;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.reputation.ReputationService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.util.QuestCalendarService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs each player's daily quest: one at a time, for the current quest day, saved in the player's
 * daily slot as "TYPE:day". Progress comes from the game events QuestService forwards and from the
 * items held at turn-in.
 */
public final class DailyQuestService {
    /**
     * Normal-profile targets, shared with DailyQuestGenerator and returned by the target getters
     * below.
     */
    static final int WHEAT = 16, BREAD = 6, LOGS = 32, MINED_COAL = 8, SHEEP = 4, WOOL = 8;

    /** Coarse kind of a daily; combat dailies are never offered as the two extra choices. */
    public enum DailyQuestCategory { FARMING, GATHERING, ANIMALS, TRADE, COMBAT }

    /**
     * Every daily quest with its text segment ("quest.village-quest.daily.<text>..."), category and
     * base reward.
     */
    public enum DailyQuestType {
        /**
         * Arguments in order: text segment, category, currency, experience levels, reputation
         * track, reputation; HONEY, for example, pays 6 currency, 1 level and 3 crafting
         * reputation.
         */
        HONEY("honey", DailyQuestCategory.FARMING, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        PET_COLLAR("pet_collar", DailyQuestCategory.ANIMALS, 4, 1, ReputationService.ReputationTrack.CRAFTING, 2),
        WHEAT_HARVEST("wheat", DailyQuestCategory.FARMING, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        POTATO_HARVEST("potato", DailyQuestCategory.FARMING, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        WOODCUTTING("wood", DailyQuestCategory.GATHERING, 8, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        COAL_MINING("coal", DailyQuestCategory.GATHERING, 10, 2, ReputationService.ReputationTrack.CRAFTING, 4),
        WOOL_WEAVING("wool", DailyQuestCategory.ANIMALS, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        RIVER_MEAL("river", DailyQuestCategory.GATHERING, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        AUTUMN_HARVEST("autumn", DailyQuestCategory.FARMING, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        SMITH_SMELTING("smelt", DailyQuestCategory.GATHERING, 10, 2, ReputationService.ReputationTrack.CRAFTING, 4),
        STALL_NEW_LIFE("stall", DailyQuestCategory.ANIMALS, 6, 1, ReputationService.ReputationTrack.CRAFTING, 3),
        VILLAGE_TRADING("trade", DailyQuestCategory.TRADE, 8, 1, ReputationService.ReputationTrack.TRADE, 4),
        MARKET_ROUNDS("market_rounds", DailyQuestCategory.TRADE, 8, 1, ReputationService.ReputationTrack.TRADE, 4),
        ZOMBIE_CULL("zombie_cull", DailyQuestCategory.COMBAT, 8, 2, ReputationService.ReputationTrack.TRADE, 3),
        SKELETON_PATROL("skeleton_patrol", DailyQuestCategory.COMBAT, 8, 2, ReputationService.ReputationTrack.TRADE, 3),
        SPIDER_SWEEP("spider_sweep", DailyQuestCategory.COMBAT, 8, 2, ReputationService.ReputationTrack.TRADE, 3),
        CREEPER_WATCH("creeper_watch", DailyQuestCategory.COMBAT, 10, 2, ReputationService.ReputationTrack.TRADE, 4);

        private final String text;
        private final DailyQuestCategory category;
        /**
         * Base currency, read by rewardCurrency.
         */
        private final long currency;
        private final int levels;
        private final ReputationService.ReputationTrack track;
        private final int reputation;

        /**
         * All fields are fixed per constant; nothing changes them after construction.
         */
        DailyQuestType(String text, DailyQuestCategory category, long currency, int levels,
                       ReputationService.ReputationTrack track, int reputation) {
            this.text = text;
            this.category = category;
            this.currency = currency;
            this.levels = levels;
            this.track = track;
            this.reputation = reputation;
        }

        public DailyQuestCategory category() {
            return category;
        }

        /** The segment of its translation keys, e.g. "wheat" for WHEAT_HARVEST. */
        String text() {
            return text;
        }

        /**
         * The reputation track this type's reward raises.
         */
        ReputationService.ReputationTrack track() {
            return track;
        }

        /**
         * The reputation amount this type's reward adds to its track.
         */
        int reputation() {
            return reputation;
        }
    }

    private DailyQuestService() {
    }

    /**
     * The type's base currency as declared in its constant; the paid amount comes from the
     * definition's completion.
     */
    public static long rewardCurrency(DailyQuestType type) {
        return type.currency;
    }

    /**
     * The type's base levels as declared in its constant.
     */
    public static int rewardLevels(DailyQuestType type) {
        return type.levels;
    }

    // Targets of the normal profile; the player's profile scales them.
    public static int wheatTarget() {
        return WHEAT;
    }

    public static int breadTarget() {
        return BREAD;
    }

    public static int woodTarget() {
        return LOGS;
    }

    public static int coalTarget() {
        return MINED_COAL;
    }

    public static int sheepTarget() {
        return SHEEP;
    }

    public static int woolTarget() {
        return WOOL;
    }

    /**
     * Every method reads and writes the player's record through here; callers mark QuestState
     * dirty after changes.
     */
    private static PlayerQuestData data(ServerLevel world, UUID player) {
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    /** The daily in the slot, whatever its day, or null. */
    static DailyQuestType activeType(PlayerQuestData data) {
        // A slot such as "WHEAT_HARVEST:1200" splits into the type and the day; an empty slot
        // splits into one empty part and yields null, and so does an unknown type name.
        String[] slot = data.getActiveDailySlot().split(":");
        try {
            // valueOf throws for a name no constant has, which is caught below so an old or
            // malformed slot reads as no daily.
            return slot.length == 2 ? DailyQuestType.valueOf(slot[0]) : null;
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static long slotDay(PlayerQuestData data) {
        // Same split as activeType; any slot not in two parts, or with a non-numeric day, gives
        // -1, which never equals a current day.
        String[] slot = data.getActiveDailySlot().split(":");
        try {
            return slot.length == 2 ? Long.parseLong(slot[1]) : -1L;
        } catch (NumberFormatException malformed) {
            return -1L;
        }
    }

    public static boolean isDailyActive(ServerLevel world, UUID player) {
        // A slot from an earlier day still parses but is not active; onServerTick clears such
        // slots.
        PlayerQuestData data = data(world, player);
        return activeType(data) != null && slotDay(data) == QuestCalendarService.currentDay();
    }

    /** The running daily of today, or null. */
    public static DailyQuestType activeQuest(ServerLevel world, UUID player) {
        // Reads the slot twice, once in isDailyActive and once here.
        return isDailyActive(world, player) ? activeType(data(world, player)) : null;
    }

    /** Gives up today's daily: the slot and its prepared reward are dropped. */
    public static void cancelToday(ServerLevel world, UUID player) {
        // Clears the slot and forgets the prepared "daily" reward; the last reward day is left as
        // it is, so a new daily can still be started today.
        PlayerQuestData data = data(world, player);
        clear(data);
        VanillaRewardService.state(world, player).forget("daily");
        QuestState.get(world.getServer()).setDirty();
    }

    private static void clear(PlayerQuestData data) {
        // An empty slot is what onServerTick skips and what activeType reads as null.
        data.setActiveDailySlot("");
        // The first-daily marker goes with the slot, so a cancelled or expired daily does not
        // count as the first one later.
        data.setTradeRouteFlag(FirstDailyChoiceService.ACTIVE, false);
    }

    /** The first of the day's three offers, fixed for the player and the day. */
    public static DailyQuestType previewQuestChoice(ServerLevel world, UUID player) {
        long day = QuestCalendarService.currentDay();
        DailyQuestType[] types = DailyQuestType.values();
        // The seed mixes both halves of the player's UUID with the day (long overflow just wraps),
        // so the same player gets the same type all day and usually a different one the next day;
        // every type, combat included, can be drawn.
        var random = new Random(player.getMostSignificantBits() * 31 + player.getLeastSignificantBits() + day);
        return types[random.nextInt(types.length)];
    }

    public static boolean acceptOfferedQuest(ServerLevel world, ServerPlayer player, DailyChoiceService.Offer offer) {
        // An offer made on an earlier day is refused even if it was never used.
        if (offer == null || offer.day() != QuestCalendarService.currentDay()) {
            return false;
        }
        PlayerQuestData data = data(world, player.getUUID());
        // The reward key is "daily:" plus the type name, e.g. "daily:HONEY".
        if (!start(world, player, offer.type(), offer.profile(), "daily:" + offer.type().name())) {
            return false;
        }
        // Offers are invalidated only after a successful start, so a refused start leaves them
        // open.
        DailyChoiceService.invalidateOffers(data);
        QuestState.get(world.getServer()).setDirty();
        return true;
    }

    /**
     * Fills the slot for today, prepares the reward choice and starts the definition; refused while
     * a daily runs, after today's reward, or when the reward backlog is full.
     */
    static boolean start(ServerLevel world, ServerPlayer player, DailyQuestType type,
                         RepeatableTargetProfile profile, String rewardKey) {
        // The checks come before any change: a missing definition, a daily already running, or a
        // reward already paid today each return false with nothing written.
        PlayerQuestData data = data(world, player.getUUID());
        long day = QuestCalendarService.currentDay();
        DailyQuestDefinition definition = DailyQuestGenerator.definition(type);
        if (definition == null || isDailyActive(world, player.getUUID()) || data.getLastRewardDay() == day) {
            return false;
        }
        // The reward is prepared before the slot is filled; if preparation fails nothing has been
        // stored.
        if (!VanillaRewardService.prepare(world, player, "daily", rewardKey,
                VanillaRewardService.dailyIdentity(type.name()), profile, null)) {
            return false;
        }
        // The profile is saved with the slot so later progress and rewards can read the scaled
        // targets.
        data.setDailyTargetProfile(profile);
        // The slot records today's day, which keeps the daily active until the day changes.
        data.setActiveDailySlot(type.name() + ":" + day);
        // The definition's own start logic runs only after the slot exists, so it sees the daily
        // as active.
        definition.onAccepted(world, player);
        QuestState.get(world.getServer()).setDirty();
        player.sendSystemMessage(Component.translatable("quest.village-quest.daily.accepted", definition.title()), false);
        return true;
    }

    /**
     * Hands in a finished daily at the quest master: takes what it needs and pays it. Automatic
     * dailies complete on their own and are never turned in.
     */
    public static boolean turnIn(ServerLevel world, ServerPlayer player) {
        // activeQuest is null for no daily or an expired one, and definition(null) is null, so
        // both cases return false here.
        DailyQuestType type = activeQuest(world, player.getUUID());
        DailyQuestDefinition definition = DailyQuestGenerator.definition(type);
        if (definition == null || definition.completionMode(world) != QuestCompletionMode.QUESTMASTER_TURN_IN) {
            return false;
        }
        // A blocking message from the definition comes first; the generic "not ready" message is
        // used only when nothing blocks yet the goals are unmet.
        Component blocked = definition.claimBlockedMessage(world, player);
        if (blocked == null && !definition.isComplete(world, player)) {
            blocked = Component.translatable("quest.village-quest.daily.not_ready");
        }
        if (blocked != null) {
            player.sendSystemMessage(blocked, false);
            return false;
        }
        // Items are taken only after every check passed; if taking fails the daily stays running
        // and nothing is paid.
        if (!definition.consumeCompletionRequirements(world, player)) {
            return false;
        }
        complete(world, player, type, definition);
        return true;
    }

    private static void complete(ServerLevel world, ServerPlayer player, DailyQuestType type,
                                 DailyQuestDefinition definition) {
        PlayerQuestData data = data(world, player.getUUID());
        // The first-daily marker is read before clear resets it, otherwise COMPLETED could never
        // be set.
        boolean first = data.hasTradeRouteFlag(FirstDailyChoiceService.ACTIVE);
        clear(data);
        // Recording today as the reward day makes start refuse any further daily until the day
        // changes.
        data.setLastRewardDay(QuestCalendarService.currentDay());
        if (first) {
            data.setTradeRouteFlag(FirstDailyChoiceService.COMPLETED, true);
        }
        DailyQuestCompletion completion = definition.completionFor(world);
        // The two item rewards may be empty or null; pay filters them out.
        pay(world, player, completion.currencyReward(), completion.levels(), completion.reputationTrack(),
                completion.reputationAmount(), List.of(completion.rewardB(), completion.rewardC()));
        // Title first, then the three completion lines, each as its own chat message.
        for (Component line : List.of(completion.title(), completion.completionLine1(),
                completion.completionLine2(), completion.completionLine3())) {
            player.sendSystemMessage(line, false);
        }
        QuestState.get(world.getServer()).setDirty();
        // The prepared reward is completed only after the slot, reward day and payment are stored.
        VanillaRewardService.complete(world, player, "daily", VanillaRewardService.dailyIdentity(type.name()));
        QuestMasterUiService.refreshIfOpen(world, player);
    }

    /**
     * Pays a quest reward: currency, experience levels, reputation on its track (kept in the
     * player's trade-route ints under "reputation.<track>") and items through the reward queue.
     */
    public static void pay(ServerLevel world, ServerPlayer player, long currency, int levels,
                           ReputationService.ReputationTrack track, int reputation, List<ItemStack> items) {
        // Non-positive currency and levels are skipped; reputation is applied for any non-zero
        // amount, negative included.
        if (currency > 0) {
            CurrencyService.addBalance(world, player.getUUID(), currency);
        }
        if (levels > 0) {
            player.giveExperienceLevels(levels);
        }
        if (track != null && reputation != 0) {
            PlayerQuestData data = data(world, player.getUUID());
            // The track name is lower-cased in the root locale, e.g. CRAFTING becomes
            // "reputation.crafting", and the amount is added to what is stored.
            String key = "reputation." + track.name().toLowerCase(Locale.ROOT);
            data.setTradeRouteInt(key, data.getTradeRouteInt(key) + reputation);
        }
        // Null and empty stacks are dropped and the rest copied, so later changes to the caller's
        // stacks do not reach the queue.
        List<ItemStack> goods = items.stream().filter(stack -> stack != null && !stack.isEmpty())
                .map(ItemStack::copy).toList();
        if (!goods.isEmpty()) {
            VanillaRewardService.enqueue(world, player, goods);
        }
        QuestState.get(world.getServer()).setDirty();
    }

    // An automatic daily pays as soon as its definition reports it complete.
    private static void checkAutomatic(ServerLevel world, ServerPlayer player, DailyQuestType type,
                                       DailyQuestDefinition definition) {
        // Turn-in dailies never complete here; they wait for turnIn.
        if (definition.completionMode(world) == QuestCompletionMode.AUTOMATIC && definition.isComplete(world, player)) {
            complete(world, player, type, definition);
        }
    }

    /** Expires dailies of earlier days, ticks the running ones and completes automatic ones. */
    public static void onServerTick(MinecraftServer server) {
        // The day is read once, so every player in this tick is judged against the same day.
        long day = QuestCalendarService.currentDay();
        // The player list is copied because completing a daily triggers calls to other services
        // while the loop runs.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            ServerLevel world = player.level();
            PlayerQuestData data = data(world, player.getUUID());
            DailyQuestType type = activeType(data);
            if (data.getActiveDailySlot().isEmpty()) {
                continue;
            }
            // A slot with an unknown type or another day is expired: cleared, its prepared reward
            // forgotten, and nothing is paid.
            if (type == null || slotDay(data) != day) {
                clear(data);
                VanillaRewardService.state(world, player.getUUID()).forget("daily");
                QuestState.get(server).setDirty();
                continue;
            }
            // Never null here, since type is non-null and every type has a definition.
            DailyQuestDefinition definition = DailyQuestGenerator.definition(type);
            // The definition's tick runs before the completion check, so progress from this tick
            // can finish an automatic daily at once.
            definition.onServerTick(world, player);
            checkAutomatic(world, player, type, definition);
        }
    }

    private static DailyQuestDefinition running(ServerLevel world, ServerPlayer player) {
        // Null when no daily runs today, which makes the event methods below do nothing.
        return DailyQuestGenerator.definition(activeQuest(world, player.getUUID()));
    }

    public static void onBlockBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        DailyQuestDefinition definition = running(world, player);
        if (definition != null) {
            definition.onBlockBreak(world, player, pos, state);
            // The type is taken from the definition, so the completion check matches the daily
            // that received the event.
            checkAutomatic(world, player, definition.type(), definition);
        }
    }

    public static void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack inHand) {
        DailyQuestDefinition definition = running(world, player);
        if (definition != null) {
            definition.onEntityUse(world, player, entity, inHand);
            checkAutomatic(world, player, definition.type(), definition);
        }
    }

    public static void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killed) {
        DailyQuestDefinition definition = running(world, player);
        if (definition != null) {
            definition.onMonsterKill(world, player, killed);
            checkAutomatic(world, player, definition.type(), definition);
        }
    }

    /** Items of the kind the player holds for a turn-in (main inventory and offhand). */
    public static int countCompletionItem(ServerLevel world, ServerPlayer player, Item item) {
        // Counts main inventory and offhand through RepeatableGoal; the world is not consulted.
        return RepeatableGoal.count(player, item);
    }

    /** Takes all listed items, or none when any is short. */
    public static boolean consumeCompletionItemRequirements(ServerLevel world, ServerPlayer player,
                                                            Map<Item, Integer> items) {
        // All or nothing: when any item is short, nothing is taken and false is returned.
        boolean taken = RepeatableGoal.take(player, items);
        // An empty map takes nothing, so the quest state is marked dirty only when items were
        // removed.
        if (taken && !items.isEmpty()) {
            QuestState.get(world.getServer()).setDirty();
        }
        return taken;
    }

    public static int countInventoryItem(ServerPlayer player, Item item) {
        return RepeatableGoal.count(player, item);
    }

    /** A custom statistic of the player, e.g. centimetres walked. */
    public static int getCustomStat(ServerPlayer player, Identifier id) {
        // Looks up the custom statistic by its identifier and reads the player's value for it.
        return RepeatableGoal.statValue(player, Stats.CUSTOM.get(id));
    }
}
