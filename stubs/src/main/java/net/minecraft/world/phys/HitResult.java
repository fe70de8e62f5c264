// Stand-in for Minecraft's HitResult (official names with SRG aliases), not the real one: what the
// crosshair points at and where.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() { return type; }
    public Type m_6662_() { return type; }

    public Vec3 getLocation() { return location; }
    public Vec3 m_82450_() { return location; }
}
