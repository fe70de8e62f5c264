// Stand-in for Minecraft's Quaternion under MCP names (1.16.5), not the real one: a rotation,
// kept as a JOML quaternion.
package net.minecraft.util.math.vector;

public class Quaternion extends org.joml.Quaternionf {
    public Quaternion() {}
}
