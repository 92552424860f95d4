// Stand-in for the game's server (net.minecraft.server.MinecraftServer): an overworld in a world folder, players, commands, ticks and tasks.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * The integrated server of one world folder. The thread that creates it is its server thread: the host runs
 * everything there, and {@link #execute} from another thread waits for the next tick.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    /** The same instances on every call, as between data-pack reloads in the game; a reload swaps in new ones. */
    private ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
    private net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private NameAndId singleplayerProfile;

    /** Builds the command tree (Fabric's registration callback fires) and the overworld with its saved data and clocks. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(registryAccess));
        SavedDataStorage dataStorage = new SavedDataStorage(getWorldPath(LevelResource.DATA), registryAccess);
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, dataStorage);
        levels.put(Level.OVERWORLD, overworld);
        CompoundTag data = readLevelData().getCompoundOrEmpty("Data");
        overworld.setGameTime(data.getLongOr("Time", 0L));
        overworld.setDayTime(data.getLongOr("DayTime", 0L));
        this.playerList = new PlayerList(this, new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR)));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of a dimension, or null when the server has none (the host has only the overworld). */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The world's difficulty, handed to every level, as the difficulty command sets it (not kept over a restart). */
    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // Ignores forced and any difficulty lock, unlike the game, which changes a locked
        // difficulty only when forced.
        for (ServerLevel level : levels.values()) {
            level.setDifficulty(difficulty);
        }
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Host data: the recipes and data-pack registries a reload loaded, as new instances (the game's reload does this). */
    public void replaceReloadableData(net.minecraft.world.item.crafting.RecipeManager recipes,
            ReloadableServerRegistries.Holder registries) {
        this.recipeManager = recipes;
        this.reloadableRegistries = registries;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** The server's own command source (the console). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    /** The player who owns the integrated server. */
    public void setSingleplayerProfile(NameAndId profile) {
        singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return profile != null && singleplayerProfile != null && profile.id().equals(singleplayerProfile.id());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else queues it for the server thread. */
    public void execute(Runnable task) {
        // Unlike the game, which runs a task at once on the calling thread after the server has
        // stopped, a task from another thread is queued even then and never runs.
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the tasks queued from other threads. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One tick: start event, levels (clocks, entities), connections, end event, queued tasks. */
    public void tickServer() {
        runAllTasks();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        playerList.tickConnections();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runAllTasks();
    }

    /** True once stopping has begun. */
    public boolean isShutdown() {
        return !running;
    }

    /** True once the server has stopped. */
    public boolean isStopped() {
        return stopped;
    }

    /** Stops: stopping event, players saved and disconnected, entities unloaded, saved data and clocks written, stopped event. */
    public void stopServer() {
        if (!running) {
            return;
        }
        runAllTasks();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.saveAll();
        playerList.removeAll();
        for (ServerLevel level : levels.values()) {
            level.unloadAll();
            level.getDataStorage().saveAndJoin();
        }
        saveLevelData();
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** The world folder's level.dat: {"Data": {"Time": game time, "DayTime": day clock}}, empty for a new world. */
    private CompoundTag readLevelData() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        try {
            return Files.exists(file) ? NbtIo.readCompressed(file) : new CompoundTag();
        } catch (IOException failed) {
            throw new UncheckedIOException("Cannot read " + file, failed);
        }
    }

    private void saveLevelData() {
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getOverworldClockTime());
        // Holds only the two clocks and replaces level.dat whole, so any other data the game keeps
        // there is dropped on save.
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        try {
            Files.createDirectories(worldFolder);
            NbtIo.writeCompressed(root, file);
        } catch (IOException failed) {
            throw new UncheckedIOException("Cannot write " + file, failed);
        }
    }
}
