package de.raldaro.pilgrim;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.quest.JournalActiveQuest;
import de.raldaro.quest.QuestShortObjective;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.TrackerEntry;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.reward.VanillaRewardService;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The contracts pilgrims hand out: their texts, taking one (one at a time, kept in the player's
 * pilgrim ints) and the kills that complete it. Its reward is prepared under "pilgrim:<name>".
 */
public final class PilgrimContractService {
    /**
     * Not instantiable; every member is static.
     */
    private PilgrimContractService() {}

    /** The player's pilgrim int holding the running contract's ordinal plus one, and the prefix of its kill counts. */
    private static final String ACTIVE = "pilgrim.contract", KILLS = "pilgrim.contract.kills.";
    /** The contracts with kill objectives, one offered a visit by the game day; the others have none and are not offered. */
    private static final List<PilgrimContractType> OFFERED = List.of(PilgrimContractType.FANGS_BY_THE_HEDGEROW,
            PilgrimContractType.ASH_ON_THE_PASS, PilgrimContractType.SMOKE_OVER_BLACKSTONE,
            PilgrimContractType.STILLNESS_BEYOND_THE_GATE);

    /** A kind of monster a contract counts, by its entity description id, and how many of it. */
    private record Target(String entity, int count) {}

    /** A contract as the pilgrim's trade screen shows it. */
    public record ContractView(String contractId, Component title, Component status, List<Component> descriptionLines,
                               List<Component> objectiveLines, List<Component> rewardLines, Component actionLabel,
                               ItemStack previewStack) {
        public ContractView {
            // The view keeps its own copies, so later changes to the caller's lists or stack do
            // not reach it. List.copyOf rejects null elements.
            descriptionLines = List.copyOf(descriptionLines);
            objectiveLines = List.copyOf(objectiveLines);
            rewardLines = List.copyOf(rewardLines);
            previewStack = previewStack.copy();
        }
    }

    public static Component title(PilgrimContractType type) {
        return Component.translatable(key(type) + ".title");
    }

    /** The hedgerow contract as a pilgrim offers it, before it is taken. */
    public static ContractView previewHedgerowContract() {
        // Zero kills for both slots. No contract has more than two targets, because kills() reads
        // only slots 0 and 1.
        return view(PilgrimContractType.FANGS_BY_THE_HEDGEROW, new int[2], "available");
    }

    private static ContractView view(PilgrimContractType type, int[] kills, String status) {
        List<Target> targets = targets(type);
        // Kills and required counts alternate as the translation arguments. For ash on the pass
        // with 2 blazes and 1 wither skeleton killed, this is {2, 6, 1, 4}.
        Object[] progress = new Object[targets.size() * 2];
        for (int i = 0; i < targets.size(); i++) {
            progress[2 * i] = kills[i];
            progress[2 * i + 1] = targets.get(i).count();
        }
        return new ContractView(lower(type), title(type),
                Component.translatable("screen.village-quest.pilgrim.status." + status),
                List.of(Component.translatable(key(type) + ".description")),
                List.of(Component.translatable(key(type) + ".progress.1", progress)),
                List.of(Component.translatable(key(type) + ".reward")),
                Component.translatable("screen.village-quest.pilgrim.accept"), new ItemStack(Items.IRON_SWORD));
    }

    /** The pairs of the ash, smoke and stillness contracts are the ones their objective rows name. */
    private static List<Target> targets(PilgrimContractType type) {
        // A target's index is its kill slot. Reordering a contract's targets moves saved counts
        // onto the other monster.
        return switch (type) {
            case FANGS_BY_THE_HEDGEROW -> List.of(new Target("entity.minecraft.spider", 8));
            case ASH_ON_THE_PASS -> List.of(new Target("entity.minecraft.blaze", 6),
                    new Target("entity.minecraft.wither_skeleton", 4));
            case SMOKE_OVER_BLACKSTONE -> List.of(new Target("entity.minecraft.magma_cube", 8),
                    new Target("entity.minecraft.ghast", 3));
            case STILLNESS_BEYOND_THE_GATE -> List.of(new Target("entity.minecraft.enderman", 8),
                    new Target("entity.minecraft.shulker", 4));
            // Contracts not listed have no targets. Their view shows no counts, and no kill
            // advances them.
            default -> List.of();
        };
    }

    /** What a pilgrim of that day shows: the player's running contract (not to be taken again), else the day's offer. */
    static List<Payloads.PilgrimContractData> offer(ServerLevel world, ServerPlayer player, long day) {
        PlayerQuestData data = data(world, player);
        PilgrimContractType active = active(data);
        // A running contract is shown instead of the day's offer. Its action is disabled through
        // active == null below.
        ContractView view = active != null ? view(active, kills(data), "active") : view(offered(day), new int[2], "available");
        return List.of(new Payloads.PilgrimContractData(view.contractId(), view.title(), view.status(),
                view.descriptionLines(), view.objectiveLines(), view.rewardLines(), view.actionLabel(), active == null,
                view.previewStack()));
    }

    /** Takes the day's contract when none runs, with its reward prepared as the next "pilgrim" reward. */
    static void take(ServerLevel world, ServerPlayer player, String id, long day) {
        PilgrimContractType type = offered(day);
        PlayerQuestData data = data(world, player);
        // This is the same "pilgrim:<name>" form that earned rewards read back with valueOf.
        String key = "pilgrim:" + lower(type);
        // Short-circuit order matters. A reward is only prepared once the id matches the day's
        // contract and none runs. If preparing fails, nothing is marked active.
        if (!lower(type).equals(id) || active(data) != null || !VanillaRewardService.prepare(world, player, "pilgrim", key,
                VanillaRewardService.state(world, player.getUUID()).nextIdentity("pilgrim", key),
                RepeatableTargetProfile.NORMAL, null)) return;
        // Ordinal plus one, so reordering PilgrimContractType changes which contract a saved value
        // names.
        data.setPilgrimInt(ACTIVE, type.ordinal() + 1);
        QuestState.get(world.getServer()).setDirty();
        QuestTrackerService.enableForAcceptedQuest(world, player);
    }

    /** The running contract as the journal and the tracker list it. */
    public static List<JournalActiveQuest> journal(ServerLevel world, ServerPlayer player) {
        PlayerQuestData data = data(world, player);
        PilgrimContractType type = active(data);
        if (type == null) return List.of();
        List<Component> progress = view(type, kills(data), "active").objectiveLines();
        return List.of(new JournalActiveQuest(new TrackerEntry("pilgrim:" + lower(type), "pilgrim", title(type),
                QuestShortObjective.current(progress)), progress, -1));
    }

    /** Nothing of a contract runs on its own between kills. */
    public static void onServerTick(MinecraftServer server) {
    }

    /** Using an entity counts for no contract; a visiting pilgrim opens its trade screen. */
    public static void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack stack) {
        if (entity.entityTags().contains(PilgrimService.TAG)) PilgrimService.open(player, entity);
    }

    /** Counts a kill the running contract needs; the last one completes it and pays its reward. */
    public static void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killed) {
        PlayerQuestData data = data(world, player);
        PilgrimContractType type = active(data);
        if (type == null) return;
        List<Target> targets = targets(type);
        boolean done = true;
        for (int i = 0; i < targets.size(); i++) {
            int kills = data.getPilgrimInt(KILLS + i);
            // A kill counts only while that target is short of its count and the entity's
            // description id matches exactly. Counts never exceed the target.
            if (kills < targets.get(i).count() && killed.getType().getDescriptionId().equals(targets.get(i).entity())) {
                data.setPilgrimInt(KILLS + i, ++kills);
            }
            // This uses the count after this kill. The contract completes only when every target
            // is met.
            done &= kills >= targets.get(i).count();
        }
        QuestState.get(world.getServer()).setDirty();
        if (!done) return;
        // The contract and its counts are cleared before the reward, so the next contract taken
        // starts from zero.
        data.setPilgrimInt(ACTIVE, 0);
        for (int i = 0; i < targets.size(); i++) data.setPilgrimInt(KILLS + i, 0);
        player.sendSystemMessage(Component.translatable("message.village-quest.pilgrim.contract.completed", title(type)), false);
        VanillaRewardService.completeCurrent(world, player, "pilgrim");
    }

    private static PilgrimContractType offered(long day) {
        // The offer rotates by game day. Day 5 gives 5 % 4 = 1, which is ASH_ON_THE_PASS.
        return OFFERED.get((int) (day % OFFERED.size()));
    }

    private static PilgrimContractType active(PlayerQuestData data) {
        int active = data.getPilgrimInt(ACTIVE);
        // Values outside 1..values().length, including the 0 of no contract, read as none.
        return active > 0 && active <= PilgrimContractType.values().length ? PilgrimContractType.values()[active - 1] : null;
    }

    private static int[] kills(PlayerQuestData data) {
        // Slot 1 stays 0 for single-target contracts.
        return new int[] {data.getPilgrimInt(KILLS + 0), data.getPilgrimInt(KILLS + 1)};
    }

    private static PlayerQuestData data(ServerLevel world, ServerPlayer player) {
        return QuestState.get(world.getServer()).getPlayerData(player.getUUID());
    }

    private static String lower(PilgrimContractType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    private static String key(PilgrimContractType type) {
        return "quest.village-quest.pilgrim.contract." + lower(type);
    }
}
