// Stand-in for the Minecraft type class_1159 (Matrix4f); extends org.joml.Matrix4f so one type serves old and new bands (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1159 extends org.joml.Matrix4f {
    public class_1159() {
    }

    public class_1159(org.joml.Matrix4f source) {
        super(source);
    }
}
