package de.raldaro.reputation;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.repeatable.RepeatableGoal;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Amends a player makes to a harmed village: a harm opens a case with the village, one at a time,
 * which asks for bread (aid kind 0) within a window; delivering it all settles the case and gives
 * trust back, while a case whose window runs out lapses unsettled.
 */
public final class ReparationService {
    /** The bread a case asks, the trust it gives back and its window in ticks (one game day). */
    static final int BREAD = 32;
    /**
     * 16 trust back for 32 bread.
     */
    static final int REWARD = 16;
    /**
     * 24,000 ticks is twenty real minutes at 20 ticks a second.
     */
    static final int WINDOW = 24_000;
    /** Closed cases kept, as many as the view payload reads. */
    static final int HISTORY = 64;

    private ReparationService() {}

    /** A harm the damage tick applied opens a case with the village unless one is open there. */
    static void open(SocialReputationData social, VillageLifeState.VillageKey village) {
        // One open case per village. A second harm there during the window adds no case and does
        // not extend the window.
        if (openCase(social, village) != null) return;
        CompoundTag entry = new CompoundTag();
        // The random id is how deliver and the trust screen name this case.
        entry.putString("id", UUID.randomUUID().toString());
        entry.putString("dimension", village.dimension());
        entry.putInt("x", village.anchorX());
        entry.putInt("z", village.anchorZ());
        entry.putInt("ticks", WINDOW);
        social.cases("cases").add(entry);
    }

    static CompoundTag openCase(SocialReputationData social, VillageLifeState.VillageKey village) {
        for (Tag entry : social.cases("cases"))
            if (entry instanceof CompoundTag open && village(open).equals(village)) return open;
        return null;
    }

    private static VillageLifeState.VillageKey village(CompoundTag entry) {
        // Missing fields read as an empty dimension and zero coordinates.
        return new VillageLifeState.VillageKey(entry.getStringOr("dimension", ""), entry.getIntOr("x", 0),
                entry.getIntOr("z", 0));
    }

    /**
     * Takes bread up to what the open case still owes; the full amount raises the village's trust
     * by the reward and settles the case. False when there is no such case or no bread.
     */
    public static boolean deliver(ServerPlayer player, UUID id) {
        QuestState state = QuestState.get(player.level().getServer());
        SocialReputationData social = state.getPlayerData(player.getUUID()).socialReputation();
        for (Tag tag : social.cases("cases")) {
            if (!(tag instanceof CompoundTag entry) || !entry.getStringOr("id", "").equals(id.toString())) continue;
            int delivered = entry.getIntOr("delivered", 0);
            // Takes what is still owed, capped by the bread held. For example, with 20 delivered
            // and 50 held, 12 are taken.
            int taken = Math.min(BREAD - delivered, RepeatableGoal.count(player, Items.BREAD));
            // Nothing is written unless the bread was actually taken.
            if (taken <= 0 || !RepeatableGoal.take(player, Map.of(Items.BREAD, taken))) return false;
            // Partial deliveries add up across calls until 32 are in.
            entry.putInt("delivered", delivered + taken);
            if (delivered + taken >= BREAD) {
                social.adjustLocalTrust(village(entry), REWARD);
                close(social, entry, true);
            }
            state.setDirty();
            return true;
        }
        return false;
    }

    /** Moves a case into the history, which keeps the newest HISTORY cases. */
    private static void close(SocialReputationData social, CompoundTag entry, boolean settled) {
        social.cases("cases").remove(entry);
        entry.putBoolean("resolved", settled);
        ListTag history = social.cases("history");
        // Cases are appended, so index 0 holds the oldest, and trimming drops from the front.
        history.add(entry);
        while (history.size() > HISTORY) history.remove(0);
    }

    /** Each open case counts down; at zero it lapses into the history unsettled. */
    public static void onServerTick(MinecraftServer server) {
        QuestState state = QuestState.get(server);
        for (PlayerQuestData data : state.getPlayersView().values()) {
            SocialReputationData social = data.socialReputation();
            // close removes entries from the live list, so the loop walks a copy.
            for (Tag tag : List.copyOf(social.cases("cases"))) {
                if (!(tag instanceof CompoundTag entry)) continue;
                // A case stored without ticks reads 0, drops to -1 and lapses on this tick.
                entry.putInt("ticks", entry.getIntOr("ticks", 0) - 1);
                if (entry.getIntOr("ticks", 0) <= 0) close(social, entry, false);
                state.setDirty();
            }
        }
    }

    /** A case as the trust screen shows it: one stage, no marks, the bread as its one aid entry. */
    static ReputationViewService.CaseView view(CompoundTag entry) {
        // Ticks show no lower than 0. The bread aid reports the amount delivered against 32, with
        // the 16 trust reward.
        return new ReputationViewService.CaseView(UUID.fromString(entry.getStringOr("id", "")),
                entry.getBooleanOr("resolved", false), 1, Math.max(0, entry.getIntOr("ticks", 0)), 0, 0,
                List.of(new ReputationViewService.AidView(0, entry.getIntOr("delivered", 0), BREAD, REWARD)));
    }
}
