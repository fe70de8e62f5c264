// Stand-in for Blaze3D's com.mojang.blaze3d.matrix.MatrixStack (MCP names), not the real class: holds only what
// this mod calls; a stack of JOML matrices that PoseStack reuses.
package com.mojang.blaze3d.matrix;

import java.util.ArrayDeque;
import java.util.Deque;

public class MatrixStack {
    /** Poses, top first; never empty. */
    protected final Deque<com.mojang.math.Matrix4f> poses = new ArrayDeque<>();

    public MatrixStack() { poses.push(new com.mojang.math.Matrix4f()); }

    protected com.mojang.math.Matrix4f top() { return poses.peek(); }
    protected void push() { poses.push(new com.mojang.math.Matrix4f(top())); }
    protected void pop() { if (poses.size() > 1) poses.pop(); }

    public void func_227860_a_() { push(); }
    public void func_227865_b_() { pop(); }
    public void func_227861_a_(double x, double y, double z) { top().translate((float) x, (float) y, (float) z); }
    public void func_227862_a_(float x, float y, float z) { top().scale(x, y, z); }
    public void func_227863_a_(net.minecraft.util.math.vector.Quaternion q) { top().rotate(q); }
    public Entry func_227866_c_() { return new Entry(top()); }

    public static class Entry {
        protected final com.mojang.math.Matrix4f matrix;
        public Entry(com.mojang.math.Matrix4f matrix) { this.matrix = matrix; }
        /** The pose matrix (a copy, under the MCP type). */
        public net.minecraft.util.math.vector.Matrix4f func_227870_a_() { return new net.minecraft.util.math.vector.Matrix4f(matrix); }
    }
}
