// Stand-in for the game's ray hit (net.minecraft.world.phys.HitResult): whether a ray hit something.
package net.minecraft.world.phys;

/**
 * Keeps no location, unlike the game's HitResult.
 */
public abstract class HitResult {
    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
