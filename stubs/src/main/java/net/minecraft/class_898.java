// Stand-in for the Minecraft type class_898 (EntityRenderDispatcher) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_898 {
    public final class_1158 rotation = new class_1158();

    public class_1158 method_24197() {
        return rotation;
    }
}
