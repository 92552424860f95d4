package de.raldaro.content.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** The empty caravan story's bait caravan and its attackers. */
public final class EmptyCaravanStoryService {
    private EmptyCaravanStoryService() {}

    private static final Set<String> TAGS = Set.of("vq_empty_caravan_bait", "vq_empty_caravan_attacker");

    /** No bait caravan is staged in the world, so none keeps travellers away. */
    public static boolean ambientConflict(ServerLevel world, BlockPos position) {
        return false;
    }

    /** Removes the bait and attackers left from an earlier session. */
    public static void despawnAll(ServerLevel world) {
        // Collected first: discarding while walking the level's entities would change what is walked.
        List<Entity> left = new ArrayList<>();
        for (Entity entity : world.getAllEntities()) {
            if (entity.entityTags().stream().anyMatch(TAGS::contains)) left.add(entity);
        }
        left.forEach(Entity::discard);
    }

    /** Nothing of the story is staged for the player, so a personal restart has nothing to clean. */
    public static void cleanupPlayer(ServerLevel world, UUID player) {
    }

    /** No story state is kept between ticks. */
    public static void resetRuntimeState() {
    }
}
