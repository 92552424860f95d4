// Stand-in for the game's server-side player (net.minecraft.server.level.ServerPlayer): connection, game mode, messages and advancements.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerPlayer extends Player {
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    /** Set when the player joins; the host's client is at its other end. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, NameAndId profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** The player's statistics; host data, empty unless a test or run puts values in. */
    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** False when the player already has that mode. */
    public boolean setGameMode(GameType gameMode) {
        // Only swaps the mode; the game also sends the change to the client and updates the
        // player's abilities.
        return this.gameMode.changeGameModeForPlayer(gameMode);
    }

    /** Adds the recipes the server has loaded to the player's recipe book; unknown keys are passed over. */
    public void awardRecipesByKey(java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> recipes) {
        recipeBook.addRecipes(recipes.stream().map(level().getServer().getRecipeManager()::byKey)
                .flatMap(java.util.Optional::stream).toList());
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Shows a message in chat, or above the hotbar when {@code overlay}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.client().systemMessage(message, overlay);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gameMode.changeGameModeForPlayer(GameType.byId(input.getIntOr("playerGameType", 0)));
    }
}
