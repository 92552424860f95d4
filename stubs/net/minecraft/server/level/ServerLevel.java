// Stand-in for the game's server level (net.minecraft.server.level.ServerLevel): a level of the server with its saved data and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    /** Entities that got the load event and await their unload event. */
    private final Set<Entity> loaded = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Raids raids = new Raids();
    private final PoiManager poiManager = new PoiManager();
    private final WeatherData weatherData = new WeatherData();
    private final ServerChunkCache chunkSource = new ServerChunkCache();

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

    /** Every chunk is loaded and ticks entities. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        // Always true here; in the game only positions in loaded, entity-ticking chunks give true.
        return true;
    }

    public Raids getRaids() {
        return raids;
    }

    /** The ongoing raid within 96 blocks, or null. */
    public Raid getRaidAt(BlockPos pos) {
        return raids.getNearbyRaid(pos, 9216);
    }

    /** Plain: a point of interest (a home, the meeting bell or a job site) within 96 blocks. */
    public boolean isVillage(BlockPos pos) {
        return poiManager.existsNear(type -> true, pos, 96);
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    @Override
    public boolean isRaining() {
        return weatherData.isRaining();
    }

    @Override
    public boolean isRainingAt(BlockPos pos) {
        // Ignores the position; in the game rain at a spot also needs open sky and a biome where
        // it rains rather than snows.
        return weatherData.isRaining();
    }

    /** The server's default: players may hurt each other. */
    public boolean isPvpAllowed() {
        return true;
    }

    /** The biome the generator would place there; see {@link #getBiome}. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return getBiome(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** Keeps the points of interest in step with the blocks. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        boolean changed = super.setBlock(pos, state, flags, recursionLeft);
        if (changed) poiManager.blockChanged(pos, getBlockState(pos));
        return changed;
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

    /** The difficulty the server hands its levels ({@link MinecraftServer#setDifficulty}). */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** The game time read back from the world folder when the server starts. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** The day clock set, as the time command does. */
    public void setDayTime(long time) {
        dayTime = time;
    }

    /** One tick: the clocks advance, live entities tick, removed ones get their unload event. */
    public void tick() {
        gameTime++;
        // Advances even when the daylight-cycle game rule is off; the game holds the day clock
        // still then.
        dayTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tickCount++;
                entity.tick();
            }
        }
        raids.tick(this);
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
