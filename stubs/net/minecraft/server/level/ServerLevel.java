// Stand-in for the game's server level (net.minecraft.server.level.ServerLevel): a level of the server with its saved data and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    /** Entities that got the load event and await their unload event. */
    private final Set<Entity> loaded = Collections.newSetFromMap(new IdentityHashMap<>());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, SavedDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** Adds the entity and fires Fabric's entity load event. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) {
            return false;
        }
        loaded.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** A leaving player is taken out of the level at once, with its unload event. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        unloadRemoved();
    }

    /** One tick: the clocks advance, live entities tick, removed ones get their unload event. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tickCount++;
                entity.tick();
            }
        }
        unloadRemoved();
    }

    private void unloadRemoved() {
        for (Entity entity : List.copyOf(loaded)) {
            if (entity.isRemoved()) {
                loaded.remove(entity);
                ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
            }
        }
    }

    /** When the server stops: every entity still here gets its unload event. */
    public void unloadAll() {
        unloadRemoved();
        for (Entity entity : List.copyOf(loaded)) {
            loaded.remove(entity);
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }
}
