// Stand-in for the game's parameterless particle type (net.minecraft.core.particles.SimpleParticleType).
package net.minecraft.core.particles;

public final class SimpleParticleType implements ParticleOptions {
    SimpleParticleType() {}
}
