// Stand-in for the Minecraft type class_8646 (ScoreboardDisplaySlot) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_8646 {
    field_45156,
    field_45157,
    field_45158
}
