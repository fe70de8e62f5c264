// Stand-in for Minecraft's net.minecraft.client.gui.FontRenderer (MCP names), not the real class: holds only
// what this mod calls. Widths are 6 pixels a character; every text drawn is recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;

public class FontRenderer {
    /** Every text drawn through this font, in order. */
    public final List<String> drawn = new ArrayList<>();

    /**
     * This gives six pixels for each character, unlike Minecraft, which sums glyph widths.
     */
    public int func_78256_a(String text) { return text == null ? 0 : text.length() * Font.CHAR_WIDTH; }
    public int func_238414_a_(ITextComponent text) { return text == null ? 0 : func_78256_a(Font.plain(text)); }

    private int record(Object text, float x, float y, int color, boolean shadow, String where) {
        String s = Font.plain(text);
        drawn.add(String.format("text \"%s\" at %.1f,%.1f colour #%08X%s %s", s, x, y, color, shadow ? " shadow" : "", where));
        // The returned end x gets no extra pixel for a shadow, unlike Minecraft.
        return (int) x + func_78256_a(s);
    }

    /** Splits text into lines of at most the width (func_238425_b_ is split). */
    public List<IReorderingProcessor> func_238425_b_(ITextComponent text, int width) {
        List<IReorderingProcessor> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : Font.plain(text).split(" ")) {
            // This breaks only at spaces and never inside an over-long word, unlike Minecraft.
            if (line.length() > 0 && func_78256_a(line + " " + word) > width) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        String last = line.toString();
        lines.add(() -> last);
        return lines;
    }

    public int func_238421_b_(MatrixStack pose, String text, float x, float y, int color) { return record(text, x, y, color, false, "on screen"); }
    public int func_243248_b(MatrixStack pose, ITextComponent text, float x, float y, int color) { return record(text, x, y, color, false, "on screen"); }
    public int func_243246_a(MatrixStack pose, ITextComponent text, float x, float y, int color) { return record(text, x, y, color, true, "on screen"); }

    public int func_243247_a(ITextComponent text, float x, float y, int color, boolean shadow,
                             net.minecraft.util.math.vector.Matrix4f matrix, IRenderTypeBuffer buffers,
                             boolean seeThrough, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, "in world (light " + packedLight + ")");
    }
}
