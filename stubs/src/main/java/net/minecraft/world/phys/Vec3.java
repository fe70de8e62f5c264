// Stand-in for Minecraft's Vec3 (official names with SRG aliases), not the real one: an immutable
// 3D vector.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 f_82478_ = ZERO;

    public final double x, y, z;
    /**
     * Separate fields copied from x, y, z; the game has one field per coordinate, named by its
     * mappings.
     */
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = f_82479_ = x;
        this.y = f_82480_ = y;
        this.z = f_82481_ = z;
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_82531_(double px, double py, double pz) { return distanceToSqr(px, py, pz); }

    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
