// Stand-in for the Minecraft type class_1921 (RenderLayer) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1921 {
    public final String name;

    public class_1921(String name) {
        this.name = name;
    }

    public static class_1921 method_23028(class_2960 texture) {
        return new class_1921("entity_translucent:" + texture);
    }

    public static class_1921 method_49045() {
        return new class_1921("text_background");
    }
}
