// Stand-in for the Minecraft type class_124 (Formatting) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public enum class_124 {
    field_1054("YELLOW", 0xFFFF55),
    field_1060("GREEN", 0x55FF55),
    field_1061("RED", 0xFF5555),
    field_1063("DARK_GRAY", 0x555555),
    field_1065("GOLD", 0xFFAA00),
    field_1068("WHITE", 0xFFFFFF),
    field_1080("GRAY", 0xAAAAAA);

    public final String label;
    public final int rgb;

    class_124(String label, int rgb) {
        this.label = label;
        this.rgb = rgb;
    }
}
