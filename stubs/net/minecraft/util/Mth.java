// Stand-in for Minecraft's Mth (host stub).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
}
