// Stand-in for the game's player list (net.minecraft.server.players.PlayerList): joining, leaving, saving and operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.TagValueInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");

    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    /**
     * A player joins through the client: the saved record is read back, the player enters the overworld (entity
     * load event) and the connection is ready (Fabric's join event, which sees the client's receivers).
     */
    public ServerPlayer placeNewPlayer(host.Client client, NameAndId profile) {
        // A second join with an id already online throws here, while the game instead disconnects
        // the player already online.
        if (players.containsKey(profile.id())) {
            throw new IllegalStateException(profile.name() + " is already online");
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        CompoundTag saved = playerIo.load(profile).orElse(null);
        if (saved != null) {
            ProblemReporter.Collector problems = new ProblemReporter.Collector();
            player.load(TagValueInput.create(problems, player.registryAccess(), saved));
            if (!problems.isEmpty()) {
                LOGGER.warn("Problems loading player {}:\n{}", profile.name(), problems.getReport());
            }
        }
        player.connection = new ServerGamePacketListenerImpl(client, player);
        client.joined(player);
        players.put(profile.id(), player);
        server.overworld().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, client, server);
        return player;
    }

    /** Removes the players whose connection was closed since the last tick. */
    public void tickConnections() {
        for (ServerPlayer player : getPlayers()) {
            if (!player.connection.isAcceptingMessages()) {
                remove(player);
            }
        }
    }

    /** A player leaves: Fabric's disconnect event, the player saved, removed from the level and the list. */
    public void remove(ServerPlayer player) {
        if (players.get(player.getUUID()) != player) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player.getUUID());
        player.connection.client().removed();
    }

    protected void save(ServerPlayer player) {
        playerIo.save(player);
    }

    public void saveAll() {
        for (ServerPlayer player : getPlayers()) {
            save(player);
        }
    }

    /** Disconnects everyone as the server stops. */
    public void removeAll() {
        for (ServerPlayer player : getPlayers()) {
            player.connection.disconnect(Component.literal("Server closed"));
            remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    /** The online player with that id, or null. */
    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /**
     * Operators are kept only in memory, with no permission level, while the game keeps them in
     * its ops list with a level.
     */
    public void op(NameAndId profile) {
        ops.add(profile.id());
    }

    public boolean isOp(NameAndId profile) {
        return ops.contains(profile.id());
    }
}
