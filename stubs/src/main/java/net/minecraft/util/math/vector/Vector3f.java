// Stand-in for Minecraft's Vector3f under MCP names (1.16.5), not the real one: a float vector,
// kept as a JOML vector; the unit axes make rotations.
package net.minecraft.util.math.vector;

public class Vector3f extends org.joml.Vector3f {
    /** The positive X, Y and Z axes. */
    public static final Vector3f field_229179_b_ = new Vector3f(1.0f, 0.0f, 0.0f);
    public static final Vector3f field_229181_d_ = new Vector3f(0.0f, 1.0f, 0.0f);
    public static final Vector3f field_229183_f_ = new Vector3f(0.0f, 0.0f, 1.0f);

    public Vector3f(float x, float y, float z) { super(x, y, z); }

    /** A rotation about this axis by an angle in radians. */
    public Quaternion func_229193_c_(float radians) {
        Quaternion q = new Quaternion();
        q.setAngleAxis(radians, x, y, z);
        return q;
    }
}
