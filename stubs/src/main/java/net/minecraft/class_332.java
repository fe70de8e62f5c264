// Stand-in for the Minecraft type class_332 (DrawableHelper, later DrawContext); every drawing is recorded in log (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** What was drawn, one line per rectangle, text or vertex, so a run can print it. */
    public static final List<String> log = new ArrayList<>();

    public final class_4587 matrices = new class_4587();

    public static void method_25294(class_4587 matrices, int x0, int y0, int x1, int y1, int argb) {
        log.add(String.format("fill (%d, %d)-(%d, %d) color=%08x", x0, y0, x1, y1, argb));
    }

    public static void method_27534(class_4587 matrices, class_327 font, class_2561 text, int centerX, int y, int color) {
        font.method_30883(matrices, text, centerX - font.method_27525(text) / 2f, y, color);
    }

    public void method_25294(int x0, int y0, int x1, int y1, int argb) {
        method_25294(matrices, x0, y0, x1, y1, argb);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_27534(matrices, font, text, centerX, y, color);
    }

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        return font.method_1729(matrices, text, x, y, color);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return font.method_30881(matrices, text, x, y, color);
    }

    public void method_44379(int x0, int y0, int x1, int y1) {
        log.add(String.format("scissor (%d, %d)-(%d, %d)", x0, y0, x1, y1));
    }

    public void method_44380() {
        log.add("scissor off");
    }
}
