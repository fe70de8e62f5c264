// Stand-in for the Minecraft type class_12249 (render layer factory of 1.21.11) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_12249 {
    public static class_1921 method_75999() {
        return new class_1921("text_background");
    }
}
