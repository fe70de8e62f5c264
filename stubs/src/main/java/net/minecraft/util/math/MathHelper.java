// Stand-in for Minecraft's MathHelper under MCP names (1.16.5), not the real one: interpolation.
package net.minecraft.util.math;

public final class MathHelper {
    private MathHelper() {}

    /** Linear interpolation of doubles. */
    public static double func_219803_d(double delta, double start, double end) { return start + delta * (end - start); }

    public static float func_76142_g(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** Interpolates an angle along the shorter way round. */
    public static float func_219805_h(float delta, float start, float end) { return start + delta * func_76142_g(end - start); }
}
