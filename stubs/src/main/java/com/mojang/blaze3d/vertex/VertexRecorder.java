// Launcher-side helper for the Blaze3D stand-ins (no such class in the real game): a vertex consumer of every
// naming that records each vertex drawn, so a run can print what was drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class VertexRecorder implements VertexConsumer, IVertexBuilder {
    /** One recorded vertex: position after the pose, colour (ARGB), packed light. */
    public static final class Vertex {
        public float x, y, z;
        public int argb;
        public int light;
        public float u, v;
        @Override public String toString() {
            return String.format("(%.3f, %.3f, %.3f) #%08X light=%d", x, y, z, argb, light);
        }
    }

    public final String renderType;
    public final List<Vertex> vertices = new ArrayList<>();

    public VertexRecorder(String renderType) { this.renderType = renderType; }

    private Vertex last() {
        if (vertices.isEmpty()) vertices.add(new Vertex());
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(org.joml.Matrix4f matrix, float x, float y, float z) {
        Vector3f p = new Vector3f(x, y, z);
        if (matrix != null) matrix.transformPosition(p);
        Vertex v = new Vertex();
        v.x = p.x; v.y = p.y; v.z = p.z;
        vertices.add(v);
        return this;
    }
    @Override public VertexConsumer setColor(int argb) { last().argb = argb; return this; }
    @Override public VertexConsumer setLight(int packedLight) { last().light = packedLight; return this; }
    @Override public VertexConsumer setUv(float u, float v) { Vertex l = last(); l.u = u; l.v = v; return this; }
}
