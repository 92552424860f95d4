// Stand-in for the game's sound categories (net.minecraft.sounds.SoundSource).
package net.minecraft.sounds;

/**
 * Only PLAYERS is defined here, while the game has more categories, such as MASTER and MUSIC.
 */
public enum SoundSource {
    PLAYERS
}
