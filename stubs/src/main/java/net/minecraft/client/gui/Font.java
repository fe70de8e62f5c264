// Stand-in for Minecraft's net.minecraft.client.gui.Font, not the real class: holds only what this mod calls
// (official and SRG names of several versions). Widths are 6 pixels a character; every text drawn is recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    /** Every text drawn through this font, in order. */
    public final List<String> drawn = new ArrayList<>();

    static String plain(Object text) {
        if (text instanceof Component) return ((Component) text).getString();
        if (text instanceof FormattedCharSequence) return ((FormattedCharSequence) text).getString();
        if (text instanceof net.minecraft.util.text.ITextComponent) return ((net.minecraft.util.text.ITextComponent) text).getString();
        return String.valueOf(text);
    }

    /**
     * Width is six pixels for each character, unlike Minecraft, which sums each glyph's advance,
     * so "il" and "WW" measure the same here.
     */
    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(Component text) { return text == null ? 0 : width(plain(text)); }
    public int m_92895_(String text) { return width(text); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.getString()); }
    public int m_92852_(Component text) { return width(text); }
    public int m_92724_(FormattedCharSequence text) { return width(text); }

    /** Splits the text into lines no wider than maxWidth, breaking between words. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Only spaces split words, and a word wider than maxWidth stays whole on its own line,
        // unlike Minecraft, which also breaks at newlines and inside over-long words.
        for (String word : plain(text).split(" ")) {
            if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        String last = line.toString();
        lines.add(() -> last);
        return lines;
    }
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { return split(text, maxWidth); }

    protected int record(Object text, float x, float y, int color, boolean shadow, String where) {
        String s = plain(text);
        drawn.add(String.format("text \"%s\" at %.1f,%.1f colour #%08X%s %s", s, x, y, color, shadow ? " shadow" : "", where));
        // Nothing is drawn, only recorded, and the returned end x gets no extra pixel for a
        // shadow, unlike Minecraft, which adds one when shadow is set.
        return (int) x + width(s);
    }

    // in-world text (official names)
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, "in world (" + mode + ", light " + packedLight + ")");
    }
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, "in world (" + mode + ", light " + packedLight + ")");
    }
    // in-world text (SRG names)
    public int m_92841_(Component text, float x, float y, int color, boolean shadow, com.mojang.math.Matrix4f matrix,
                        MultiBufferSource buffers, boolean seeThrough, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, "in world (light " + packedLight + ")");
    }
    public int m_92841_(Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                        MultiBufferSource buffers, boolean seeThrough, int backgroundColor, int packedLight) {
        return record(text, x, y, color, shadow, "in world (light " + packedLight + ")");
    }
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, backgroundColor, packedLight);
    }
    // screen text with a PoseStack (SRG, 1.17-1.19)
    public int m_92883_(PoseStack pose, String text, float x, float y, int color) { return record(text, x, y, color, false, "on screen"); }
    public int m_92889_(PoseStack pose, Component text, float x, float y, int color) { return record(text, x, y, color, false, "on screen"); }
    public int m_92763_(PoseStack pose, Component text, float x, float y, int color) { return record(text, x, y, color, true, "on screen"); }
}
