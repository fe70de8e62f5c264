// Stand-in for the Minecraft type class_1306 (Arm) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_1306 {
    field_6182,
    field_6183
}
