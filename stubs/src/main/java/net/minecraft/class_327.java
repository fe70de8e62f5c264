// Stand-in for the Minecraft type class_327 (TextRenderer); widths are 6 px a character, drawing is recorded in class_332.log (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Measures and wraps text by its plain string, and logs draws instead of rendering them.
 */
public class class_327 {
    public int method_1727(String text) {
        return text.length() * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /**
     * Splits only at spaces and drops style; the game keeps style and also breaks a word wider
     * than width.
     */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && method_1727(line + " " + word) > width) {
                lines.add(new class_5481(class_2561.method_43470(line.toString())));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(new class_5481(class_2561.method_43470(line.toString())));
        return lines;
    }

    private int draw(String text, float x, float y, int color, Matrix4f matrix) {
        Vector3f p = matrix == null ? new Vector3f(x, y, 0) : matrix.transformPosition(new Vector3f(x, y, 0));
        class_332.log.add(String.format("text \"%s\" at (%.3f, %.3f, %.3f) color=%08x", text, p.x, p.y, p.z, color));
        return (int) x + method_1727(text);
    }

    public int method_1729(class_4587 matrices, String text, float x, float y, int color) {
        return draw(text, x, y, color, matrices.method_23760().method_23761());
    }

    public int method_30881(class_4587 matrices, class_2561 text, float x, float y, int color) {
        return draw(text.getString(), x, y, color, matrices.method_23760().method_23761());
    }

    public int method_30883(class_4587 matrices, class_2561 text, float x, float y, int color) {
        return draw(text.getString(), x, y, color, matrices.method_23760().method_23761());
    }

    /**
     * Shadow, background and light go unused here; the game draws them.
     */
    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 buffers, boolean seeThrough, int background, int light) {
        return draw(text.getString(), x, y, color, matrix);
    }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 buffers, class_6415 layerType, int background, int light) {
        return draw(text.getString(), x, y, color, matrix);
    }

    public int method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 buffers, class_6415 layerType, int background, int light) {
        return draw(text.getString(), x, y, color, matrix);
    }

    /** Draws text given as ordered text at a matrix (used by the render queue of 1.21.9+). */
    public int drawOrdered(class_5481 text, float x, float y, int color, Matrix4f matrix) {
        return draw(text.text.getString(), x, y, color, matrix);
    }

    public enum class_6415 {
        field_33993,
        field_33994,
        field_33995
    }
}
