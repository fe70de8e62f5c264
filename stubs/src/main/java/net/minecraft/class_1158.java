// Stand-in for the Minecraft type class_1158 (Quaternion); extends org.joml.Quaternionf so one type serves old and new bands (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1158 extends org.joml.Quaternionf {
    public class_1158() {
    }
}
