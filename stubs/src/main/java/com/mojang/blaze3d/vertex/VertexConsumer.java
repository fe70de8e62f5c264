// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexConsumer, not the real type: holds only what this mod
// calls (official and SRG names of several versions) as defaults over a few primitive steps. It is
// also the 1.16.5 IVertexBuilder, because a Forge event stand-in hands one buffer source to both namings.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer extends IVertexBuilder {
    // 1.16.5 (MCP) names
    @Override
    default VertexConsumer func_227888_a_(net.minecraft.util.math.vector.Matrix4f matrix, float x, float y, float z) { return addVertex(matrix, x, y, z); }
    @Override
    default VertexConsumer func_225586_a_(int r, int g, int b, int a) { return color(r, g, b, a); }
    @Override
    default VertexConsumer func_227886_a_(int packedLight) { return setLight(packedLight); }
    @Override
    default VertexConsumer func_225583_a_(float u, float v) { return setUv(u, v); }

    /** Starts a vertex at the position transformed by the matrix. */
    VertexConsumer addVertex(org.joml.Matrix4f matrix, float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setLight(int packedLight);
    VertexConsumer setUv(float u, float v);

    default VertexConsumer color(int argb) { return setColor(argb); }
    default VertexConsumer color(int r, int g, int b, int a) { return setColor((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    default VertexConsumer setColor(int r, int g, int b, int a) { return color(r, g, b, a); }

    // 1.20 names
    default VertexConsumer vertex(org.joml.Matrix4f matrix, float x, float y, float z) { return addVertex(matrix, x, y, z); }
    default VertexConsumer uv2(int packedLight) { return setLight(packedLight); }
    default void endVertex() {}

    // SRG names
    default VertexConsumer m_252986_(org.joml.Matrix4f matrix, float x, float y, float z) { return addVertex(matrix, x, y, z); }
    default VertexConsumer m_85982_(com.mojang.math.Matrix4f matrix, float x, float y, float z) { return addVertex(matrix, x, y, z); }
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return color(r, g, b, a); }
    default VertexConsumer m_7421_(float u, float v) { return setUv(u, v); }
    default VertexConsumer m_85969_(int packedLight) { return setLight(packedLight); }
    default void m_5752_() { endVertex(); }
}
