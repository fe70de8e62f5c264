// Stand-in for Minecraft's Mth (official names with SRG aliases), not the real one: interpolation.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static double m_14139_(double delta, double start, double end) { return lerp(delta, start, end); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** Interpolates an angle along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
    public static float m_14189_(float delta, float start, float end) { return rotLerp(delta, start, end); }
}
