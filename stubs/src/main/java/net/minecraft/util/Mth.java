// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only what They Are Legion and the stand-in game call.
package net.minecraft.util;

public final class Mth {
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14165_(double v) { return (int) Math.ceil(v); }

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14031_(float a) { return (float) Math.sin(a); }

    public static float m_14089_(float a) { return (float) Math.cos(a); }
}
