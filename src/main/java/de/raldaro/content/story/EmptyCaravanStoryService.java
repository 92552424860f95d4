package de.raldaro.content.story;

import de.raldaro.quest.EncounterEntityLifecycle;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The empty caravan story's bait caravan and its attackers. */
public final class EmptyCaravanStoryService {
    private EmptyCaravanStoryService() {}

    /**
     * Only entities with these tags are removed; a new bait or attacker tag has to be added here.
     */
    private static final Set<String> TAGS = Set.of("vq_empty_caravan_bait", "vq_empty_caravan_attacker");

    /** No bait caravan is staged in the world, so none keeps travellers away. */
    public static boolean ambientConflict(ServerLevel world, BlockPos position) {
        // Always false, so this story never holds ambient travellers back.
        return false;
    }

    /** Removes the bait and attackers left from an earlier session. */
    public static void despawnAll(ServerLevel world) {
        EncounterEntityLifecycle.discardTagged(world, TAGS);
    }

    /** Nothing of the story is staged for the player, so a personal restart has nothing to clean. */
    public static void cleanupPlayer(ServerLevel world, UUID player) {
    }

    /** No story state is kept between ticks. */
    public static void resetRuntimeState() {
    }
}
