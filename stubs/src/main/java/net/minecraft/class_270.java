// Stand-in for the Minecraft type class_270 (AbstractTeam) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public abstract class class_270 {
    public abstract String method_1197();

    public abstract class_272 method_1201();

    public boolean method_1206(class_270 other) {
        return other != null && this == other;
    }

    public enum class_272 {
        field_1442,
        field_1443,
        field_1444,
        field_1446
    }
}
