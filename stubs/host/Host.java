// Host stand-in for the loader and the integrated server: runs the mod's entrypoints, starts a world, lets players act, ticks, stops.
package host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.JsonOps;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Everything runs on the thread that starts the host (the server thread). Every action (join, chat, send, leave,
 * tick) ends by handling what it set in motion: payloads both ways, closed connections, queued tasks.
 */
public final class Host {
    private static boolean initialized;

    private final Path worldFolder;
    private final MinecraftServer server;
    private final List<Client> clients = new ArrayList<>();

    private Host(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.server = new MinecraftServer(worldFolder);
    }

    /** Runs every mod's "main" then "client" entrypoints, once per JVM (registries are static, as in the game). */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        for (ModInitializer entrypoint : Loader.INSTANCE.entrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : Loader.INSTANCE.entrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    /**
     * Starts an integrated server on the world folder (created if needed; saved data and players read back from it)
     * with the mods' own data files loaded, as the game loads the data packs before the server starts.
     */
    public static Host start(Path worldFolder) {
        initialize();
        Host host = new Host(worldFolder.toAbsolutePath().normalize());
        host.loadData(List.of(), Map.of());
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(host.server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        host.flush();
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel overworld() {
        return server.overworld();
    }

    public Path worldFolder() {
        return worldFolder;
    }

    /** A player joins with the mod's client. The first player to join owns the integrated server. */
    public Client join(String name) {
        return join(name, true);
    }

    /** A player joins with a plain client (no mod, no receivers). */
    public Client joinPlain(String name) {
        return join(name, false);
    }

    public Client join(String name, boolean modded) {
        requireRunning();
        NameAndId profile = NameAndId.createOffline(name);
        if (clients.isEmpty()) {
            server.setSingleplayerProfile(profile);
        }
        Client client = new Client(this, modded);
        clients.add(client);
        server.getPlayerList().placeNewPlayer(client, profile);
        if (modded) {
            // The mod's client is in play: its join event runs.
            client.act(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.minecraft().connection, client,
                    client.minecraft()));
        }
        flush();
        return client;
    }

    /** Every client that has joined, connected or not. */
    public List<Client> clients() {
        return List.copyOf(clients);
    }

    /** Runs server ticks (each followed by the clients' ticks) and handles what they set in motion. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            requireRunning();
            server.tickServer();
            for (Client client : clients) {
                client.tick();
            }
            flush();
        }
    }

    public void tick() {
        tick(1);
    }

    /**
     * Handles everything waiting: queued server tasks, payloads on both sides, connections the server closed.
     * Gives up after 1000 rounds, which only an endless exchange of payloads reaches.
     */
    public void flush() {
        for (int round = 0; round < 1000; round++) {
            server.runAllTasks();
            boolean handled = false;
            for (Client client : List.copyOf(clients)) {
                handled |= client.flush();
            }
            if (!server.isShutdown()) {
                int before = server.getPlayerList().getPlayers().size();
                server.getPlayerList().tickConnections();
                handled |= server.getPlayerList().getPlayers().size() != before;
            }
            if (!handled) {
                return;
            }
        }
        throw new IllegalStateException("Payloads still flowing after 1000 rounds");
    }

    /**
     * Reloads the data packs (as /reload does): the reload-start event, then new recipe and data-pack registry
     * instances holding the mods' own data and the given recipes and loot tables (by table id), then the reload-end
     * event with success.
     */
    public void reload(Collection<RecipeHolder<?>> recipes, Map<Identifier, LootTable> lootTables) {
        requireRunning();
        CloseableResourceManager resources = new CloseableResourceManager() {};
        ServerLifecycleEvents.START_DATA_PACK_RELOAD.invoker().startDataPackReload(server, resources);
        // If reading a data file throws here, the end event never runs. Fabric instead runs the
        // end event with success false when a reload fails.
        loadData(recipes, lootTables);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, resources, true);
        flush();
    }

    /**
     * New recipe and data-pack registry instances: the mods' own data files (their recipes and loot tables) and the
     * given ones, which take the place of a mod's table of the same id.
     */
    private void loadData(Collection<RecipeHolder<?>> recipes, Map<Identifier, LootTable> lootTables) {
        List<RecipeHolder<?>> allRecipes = new ArrayList<>(recipes);
        Map<Identifier, LootTable> allTables = new LinkedHashMap<>(lootTables);
        Loader.INSTANCE.dataFiles("recipe", (id, json) -> allRecipes.add(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, id), Recipe.DIRECT_CODEC.parse(JsonOps.INSTANCE, json).getOrThrow())));
        Loader.INSTANCE.dataFiles("loot_table", (id, json) ->
                allTables.putIfAbsent(id, LootTable.DIRECT_CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()));
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(allRecipes);
        Registry<LootTable> tables = new Registry<>(Registries.LOOT_TABLE);
        allTables.forEach((id, table) -> Registry.register(tables, id, table));
        server.replaceReloadableData(recipeManager, new ReloadableServerRegistries.Holder(server.registryAccess(),
                tables, new Registry<>(Registries.BLOCK_TRANSFORMER)));
    }

    /** Stops the server: players saved and disconnected, saved data written to the world folder. */
    public void stop() {
        flush();
        server.stopServer();
    }

    /** Stops, then starts a new server on the same world folder. */
    public Host restart() {
        stop();
        return start(worldFolder);
    }

    private void requireRunning() {
        if (server.isShutdown()) {
            throw new IllegalStateException("The server has stopped");
        }
    }
}
