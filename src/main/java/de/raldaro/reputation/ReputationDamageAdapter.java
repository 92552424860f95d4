package de.raldaro.reputation;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Turns a player's killing of a protected village's people into lost trust with that village and
 * an amends case (ReparationService).
 */
public final class ReputationDamageAdapter {
    /** Trust a village withdraws for each of its people a player kills. */
    static final int KILL_PENALTY = 20;

    /** Whether a victim is one of a village's people (villagers, caravan crews...). */
    @FunctionalInterface
    public interface VictimClassifier {
        boolean social(ServerLevel world, LivingEntity victim);
    }

    private record Harm(UUID player, VillageLifeState.VillageKey village) {}

    /**
     * Read at each death, so a later activate swaps the classifier without registering again.
     */
    private static VictimClassifier classifier;
    private static boolean registered;
    /** Kills seen during the tick, applied at its end. */
    private static final List<Harm> PENDING = new ArrayList<>();

    private ReputationDamageAdapter() {}

    /** Sets the classifier; the death listener is registered once however often this runs. */
    public static void activate(VictimClassifier victims) {
        classifier = victims;
        if (registered) return;
        // The flag is set before registering, so repeated calls add no second listener.
        registered = true;
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only a player as the causing entity counts, and kills in creative or spectator mode
            // do not.
            if (classifier == null || !(entity.level() instanceof ServerLevel world)
                    || !(source.getEntity() instanceof ServerPlayer player)
                    || player.isCreative() || player.isSpectator()) return;
            if (!classifier.social(world, entity)) return;
            VillageLifeState.VillageKey village = ProtectedVillageIndex.village(world, entity.blockPosition());
            // Kills outside any protected village are dropped here.
            if (village != null) PENDING.add(new Harm(player.getUUID(), village));
        });
    }

    public static void onServerTick(MinecraftServer server) {
        // While the rules are off, pending kills are discarded rather than kept for later.
        if (PENDING.isEmpty() || !SocialReputationService.enabled()) {
            PENDING.clear();
            return;
        }
        QuestState state = QuestState.get(server);
        boolean changed = false;
        for (Harm harm : PENDING) {
            PlayerQuestData data = state.getPlayerData(harm.player());
            // Each kill costs 20, so two in one tick cost 40. They still open only one case per
            // village.
            changed |= data.socialReputation().adjustLocalTrust(harm.village(), -KILL_PENALTY);
            ReparationService.open(data.socialReputation(), harm.village());
        }
        PENDING.clear();
        if (changed) state.setDirty();
    }

    public static void resetRuntime() {
        PENDING.clear();
    }
}
