// Stand-in for the game's mark of mobs that only attack when provoked (net.minecraft.world.entity.NeutralMob).
package net.minecraft.world.entity;

/**
 * Empty here; the game's interface declares the anger-time and anger-target methods.
 */
public interface NeutralMob {
}
