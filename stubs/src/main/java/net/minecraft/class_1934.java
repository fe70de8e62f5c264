// Stand-in for the Minecraft type class_1934 (GameMode) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_1934 {
    field_9215,
    field_9220,
    field_9216,
    field_9219
}
