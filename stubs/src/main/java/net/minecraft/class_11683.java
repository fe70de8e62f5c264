// Stand-in for the Minecraft type class_11683 (RenderCommandQueue of 1.21.9+) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_11683 {
    private final class_327 font;

    public class_11683(class_327 font) {
        this.font = font;
    }

    public void method_73483(class_4587 matrices, class_1921 layer, class_11661.class_11662 renderer) {
        renderer.render(matrices.method_23760(), new class_4588(layer.name));
    }

    public void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow,
            class_327.class_6415 layerType, int light, int color, int background, int outline) {
        font.drawOrdered(text, x, y, color, matrices.method_23760().method_23761());
    }
}
