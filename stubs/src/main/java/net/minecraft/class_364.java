// Stand-in for the Minecraft type class_364 (Element) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    default boolean method_25407(boolean lookForwards) {
        return false;
    }
}
