// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.PoseStack, not the real class: holds only what this mod calls
// (official and SRG names of several versions) over the matrix stack of MatrixStack.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.matrix.MatrixStack;

import org.joml.Quaternionfc;

public class PoseStack extends MatrixStack {

    public static class Pose extends MatrixStack.Entry {
        public Pose(com.mojang.math.Matrix4f matrix) { super(matrix); }
        public org.joml.Matrix4f pose() { return matrix; }
        public org.joml.Matrix4f m_252922_() { return matrix; }
        public com.mojang.math.Matrix4f m_85861_() { return matrix; }
    }

    public void pushPose() { push(); }
    /**
     * In this stub, popping with only one pose left does nothing, because MatrixStack.pop keeps
     * it; the game's PoseStack does not silently ignore an unbalanced pop.
     */
    public void popPose() { pop(); }
    public void translate(double x, double y, double z) { top().translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { top().translate(x, y, z); }
    public void scale(float x, float y, float z) { top().scale(x, y, z); }
    public void mulPose(Quaternionfc q) { top().rotate(q); }
    public void rotateAround(Quaternionfc q, float x, float y, float z) { top().rotateAround(q, x, y, z); }
    public Pose last() { return new Pose(top()); }

    public void m_85836_() { pushPose(); }
    public void m_85849_() { popPose(); }
    public void m_85837_(double x, double y, double z) { translate(x, y, z); }
    public void m_252880_(float x, float y, float z) { translate(x, y, z); }
    public void m_85841_(float x, float y, float z) { scale(x, y, z); }
    public void m_252781_(org.joml.Quaternionf q) { mulPose(q); }
    public void m_85845_(com.mojang.math.Quaternion q) { mulPose(q); }
    public Pose m_85850_() { return last(); }
}
