// Stand-in for the Minecraft type class_11661 (render command holder of 1.21.9+) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_11661 {
    @FunctionalInterface
    public interface class_11662 {
        void render(class_4587.class_4665 pose, class_4588 vertexConsumer);
    }
}
