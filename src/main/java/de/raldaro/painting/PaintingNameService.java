package de.raldaro.painting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Keeps the paintings that are loaded in the server's levels, as their entities load and unload.
 * Which name a painting should carry is not part of this build; the index is what the hooks keep.
 */
public final class PaintingNameService {
    /**
     * Compared with the entity type's registry key, so only vanilla paintings are indexed.
     */
    private static final Identifier PAINTING = Identifier.withDefaultNamespace("painting");

    private static final Map<UUID, ServerLevel> LOADED = new HashMap<>();

    private PaintingNameService() {}

    public static void onEntityLoad(Entity entity, ServerLevel world) {
        // Keyed by UUID, so a painting that loads again in another level simply has its level
        // replaced.
        if (PAINTING.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) LOADED.put(entity.getUUID(), world);
    }

    public static void onEntityUnload(Entity entity, ServerLevel world) {
        LOADED.remove(entity.getUUID());
    }

    /** Once a second, forgets paintings that were removed without an unload. */
    public static void onServerTick(MinecraftServer server) {
        // Runs only on every 20th overworld game tick, one second at the normal tick rate, and not
        // at all while nothing is indexed.
        if (LOADED.isEmpty() || server.overworld().getGameTime() % 20L != 0L) return;
        LOADED.entrySet().removeIf(entry -> {
            // Looked up in the level it was recorded in; a null result means that level no longer
            // holds it.
            Entity entity = entry.getValue().getEntity(entry.getKey());
            return entity == null || entity.isRemoved();
        });
    }

    public static void clear() {
        LOADED.clear();
    }
}
