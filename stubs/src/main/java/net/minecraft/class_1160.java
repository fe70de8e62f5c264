// Stand-in for the Minecraft type class_1160 (Vec3f) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1160 {
    public static final class_1160 field_20703 = new class_1160(1, 0, 0);
    public static final class_1160 field_20705 = new class_1160(0, 1, 0);
    public static final class_1160 field_20707 = new class_1160(0, 0, 1);

    public final float x;
    public final float y;
    public final float z;

    public class_1160(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_1158 method_23626(float radians) {
        class_1158 q = new class_1158();
        q.rotationAxis(radians, x, y, z);
        return q;
    }
}
