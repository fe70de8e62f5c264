// Stand-in for Minecraft's com.mojang.math.Vector3f (1.17-1.19.2), not the real class: holds only what this mod calls.
package com.mojang.math;

public class Vector3f {
    public static final Vector3f f_122223_ = new Vector3f(1.0F, 0.0F, 0.0F);  // XP
    public static final Vector3f f_122225_ = new Vector3f(0.0F, 1.0F, 0.0F);  // YP
    public static final Vector3f f_122227_ = new Vector3f(0.0F, 0.0F, 1.0F);  // ZP

    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    /** Rotation by the given angle in radians about this axis. */
    public Quaternion m_122240_(float radians) {
        Quaternion q = new Quaternion();
        q.rotationAxis(radians, x, y, z);
        return q;
    }

    /** Rotation by the given angle in degrees about this axis. */
    public Quaternion m_122270_(float degrees) { return m_122240_((float) Math.toRadians(degrees)); }
}
