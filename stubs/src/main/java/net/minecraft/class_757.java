// Stand-in for the Minecraft type class_757 (GameRenderer) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
