/*
 * Keeps static sets, shared by all levels, of encounter entity UUIDs that are expected, dead, or
 * removed for good. spawn registers an entity before adding it. Death and unload callbacks record
 * outcomes only for expected UUIDs, and defeated and terminated then report those outcomes. A
 * tagged entity that loads without being expected, or loads outside the overworld, is discarded;
 * release, forget and reset drop tracked state.
 */
package de.raldaro.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class EncounterEntityLifecycle {
    private static final Set<UUID> EXPECTED = new HashSet<>();
    private static final Set<UUID> DEAD = new HashSet<>();
    private static final Set<UUID> TERMINATED = new HashSet<>();
    private static final Set<String> TAGS = Set.of(
            "vq_trade_road_caravan",
            "vq_trade_road_traitor",
            "vq_trade_road_hostile",
            "vq_empty_caravan_bait",
            "vq_empty_caravan_attacker",
            "vq_trade_route_attacker"
    );

    private EncounterEntityLifecycle() {
    }

    public static void expect(Entity entity) {
        EXPECTED.add(entity.getUUID());
    }

    public static boolean spawn(ServerLevel level, Entity entity) {
        if (!level.noCollision(entity)) {
            return false;
        }
        // The entity is registered before it is added, so an onLoad call for the new entity finds
        // it expected instead of discarding it; a failed add undoes the registration.
        expect(entity);
        if (level.addFreshEntity(entity)) return true;
        forget(entity.getUUID());
        return false;
    }

    public static void forget(UUID uuid) {
        EXPECTED.remove(uuid);
        DEAD.remove(uuid);
        TERMINATED.remove(uuid);
    }

    /**
     * A null or non-living entity falls back to the recorded death set alone.
     */
    public static boolean defeated(UUID uuid, Entity entity) {
        return DEAD.contains(uuid)
                || entity instanceof LivingEntity living && living.isDeadOrDying();
    }

    public static boolean terminated(UUID uuid) {
        return TERMINATED.contains(uuid);
    }

    public static void onDeath(LivingEntity entity) {
        if (EXPECTED.contains(entity.getUUID())) {
            DEAD.add(entity.getUUID());
        }
    }

    public static void onLoad(Entity entity, ServerLevel level) {
        if (!managed(entity)) {
            return;
        }
        // Tagged entities the sets do not know, as after reset or a server restart empties the
        // static state, are removed, and so is any tagged entity outside the overworld.
        if (!EXPECTED.contains(entity.getUUID()) || level.dimension() != Level.OVERWORLD) {
            entity.discard();
        }
    }

    public static void onUnload(Entity entity, ServerLevel level) {
        if (!EXPECTED.contains(entity.getUUID())) return;
        Entity.RemovalReason reason = entity.getRemovalReason();
        // Removals that keep the entity, such as unloading with its chunk, change nothing. KILLED
        // marks the entity dead as well as terminated, while DISCARDED only marks it terminated.
        if (reason == null || !reason.shouldDestroy()) return;
        TERMINATED.add(entity.getUUID());
        if (reason == Entity.RemovalReason.KILLED) {
            DEAD.add(entity.getUUID());
        }
    }

    /**
     * Stripping the tags first means a later onLoad no longer treats the entity as managed.
     */
    public static void release(Entity entity) {
        for (String tag : TAGS) entity.removeTag(tag);
        forget(entity.getUUID());
    }

    /** Discards every entity in the level that carries one of the tags, such as encounter entities left from an earlier session. */
    public static void discardTagged(ServerLevel level, Set<String> tags) {
        // Collected first: discarding while walking the level's entities would change what is walked.
        List<Entity> left = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity.entityTags().stream().anyMatch(tags::contains)) left.add(entity);
        }
        left.forEach(Entity::discard);
    }

    private static boolean managed(Entity entity) {
        return entity.entityTags().stream().anyMatch(TAGS::contains);
    }

    public static void reset() {
        EXPECTED.clear();
        DEAD.clear();
        TERMINATED.clear();
    }
}
