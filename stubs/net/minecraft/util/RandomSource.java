// Stand-in for the game's random source (net.minecraft.util.RandomSource): a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Unlike the game's interface, this class offers only these three draws.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public double nextDouble() {
        return random.nextDouble();
    }
}
