// Stand-in for Minecraft's Matrix4f under MCP names (1.16.5), not the real one: kept as a JOML matrix.
package net.minecraft.util.math.vector;

public class Matrix4f extends org.joml.Matrix4f {
    public Matrix4f() {}

    public Matrix4f(org.joml.Matrix4fc m) { super(m); }
}
