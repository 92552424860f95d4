// Stand-in for the game's sound event (net.minecraft.sounds.SoundEvent): only its id; sound plays nothing here.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * The game's record also carries an optional fixed range, which this stub leaves out.
 */
public record SoundEvent(Identifier location) {
}
