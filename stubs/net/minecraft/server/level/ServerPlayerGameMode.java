// Stand-in for the game's per-player game mode holder (net.minecraft.server.level.ServerPlayerGameMode).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player already has that mode. */
    public boolean changeGameModeForPlayer(GameType gameMode) {
        if (gameMode == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameMode;
        return true;
    }
}
