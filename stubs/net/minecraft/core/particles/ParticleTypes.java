// Stand-in for the game's particle types (net.minecraft.core.particles.ParticleTypes): the ones the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Not registered in any registry here, unlike the game.
     */
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();
}
