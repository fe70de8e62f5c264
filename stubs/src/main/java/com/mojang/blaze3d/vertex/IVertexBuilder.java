// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.IVertexBuilder (MCP names), not the real type: holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface IVertexBuilder {
    /** Starts a vertex at the position transformed by the matrix. */
    IVertexBuilder func_227888_a_(net.minecraft.util.math.vector.Matrix4f matrix, float x, float y, float z);
    IVertexBuilder func_225586_a_(int r, int g, int b, int a);
    IVertexBuilder func_227886_a_(int packedLight);
    default IVertexBuilder func_225583_a_(float u, float v) { return this; }
    default void func_181675_d() {}
}
