// Stand-in for the game's particle options (net.minecraft.core.particles.ParticleOptions); particles are not shown.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
