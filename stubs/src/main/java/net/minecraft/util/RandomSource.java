// Stand-in for Minecraft's RandomSource (not served here): only what this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** As the game's seed uniquifier, but without the clock, so that a run of the host repeats. */
    java.util.concurrent.atomic.AtomicLong SEED_UNIQUIFIER = new java.util.concurrent.atomic.AtomicLong(8682522807148012L);

    static RandomSource create() {
        return create(SEED_UNIQUIFIER.updateAndGet(s -> s * 1181783497276652981L));
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int min, int maxExclusive) {
        return min + nextInt(maxExclusive - min);
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
