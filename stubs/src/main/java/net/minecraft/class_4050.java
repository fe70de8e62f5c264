// Stand-in for the Minecraft type class_4050 (EntityPose) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_4050 {
    field_18076,
    field_18077,
    field_18079,
    field_18081
}
