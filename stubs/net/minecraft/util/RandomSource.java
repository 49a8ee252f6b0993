// Stand-in for Minecraft's RandomSource (host stub).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextDouble */
    double m_188500_();

    /** nextFloat */
    float m_188501_();

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextBoolean */
    boolean m_188499_();

    /** create */
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        // Only four draws, unlike the game's RandomSource, which also has nextLong, nextGaussian
        // and fork.
        return new RandomSource() {
            @Override public double m_188500_() { return r.nextDouble(); }
            @Override public float m_188501_() { return r.nextFloat(); }
            @Override public int m_188503_(int bound) { return r.nextInt(bound); }
            @Override public boolean m_188499_() { return r.nextBoolean(); }
        };
    }
}
