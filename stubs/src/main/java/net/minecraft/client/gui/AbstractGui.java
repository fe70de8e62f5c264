// Stand-in for Minecraft's net.minecraft.client.gui.AbstractGui (MCP names), not the real class: holds only what
// this mod calls; fills and texts are recorded in a shared list so a run can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.util.text.ITextComponent;

public abstract class AbstractGui {
    /** Everything drawn through the static helpers, in order. */
    public static final List<String> DRAWN = new ArrayList<>();

    public static void func_238467_a_(MatrixStack pose, int x0, int y0, int x1, int y1, int argb) {
        DRAWN.add(String.format("fill %d,%d..%d,%d colour #%08X", x0, y0, x1, y1, argb));
    }

    public static void func_238472_a_(MatrixStack pose, FontRenderer font, ITextComponent text, int x, int y, int color) {
        String s = Font.plain(text);
        int w = font == null ? s.length() * Font.CHAR_WIDTH : font.func_78256_a(s);
        DRAWN.add(String.format("text \"%s\" at %d,%d colour #%08X shadow", s, x - w / 2, y, color));
    }
}
