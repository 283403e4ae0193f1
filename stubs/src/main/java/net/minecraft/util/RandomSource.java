// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: only what They Are Legion and the stand-in game call.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create() { return new RandomSource(new Random()); }

    public boolean m_188499_() { return random.nextBoolean(); }

    public double m_188500_() { return random.nextDouble(); }

    public float m_188501_() { return random.nextFloat(); }

    public int m_188503_(int bound) { return random.nextInt(bound); }
}
