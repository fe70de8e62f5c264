// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, not the real class: holds only what this mod
// calls (official and SRG names); every fill and text is recorded so a run can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** Everything drawn, in order. */
    public final List<String> drawn;
    private final PoseStack pose;

    public GuiGraphics() { this(new ArrayList<>(), new PoseStack()); }

    /** Shares the record and pose of another graphics object. */
    protected GuiGraphics(List<String> drawn, PoseStack pose) {
        this.drawn = drawn;
        this.pose = pose;
    }
    private int scissorDepth;

    public PoseStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Corners are recorded as given, unlike Minecraft, which swaps them so the smaller x and y
        // come first before filling.
        drawn.add(String.format("fill %d,%d..%d,%d colour #%08X", x0, y0, x1, y1, argb));
    }
    public void m_280509_(int x0, int y0, int x1, int y1, int argb) { fill(x0, y0, x1, y1, argb); }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorDepth++;
        drawn.add(String.format("scissor %d,%d..%d,%d", x0, y0, x1, y1));
    }
    public void disableScissor() {
        // An unmatched disable is ignored here, unlike Minecraft, whose scissor stack throws on
        // underflow; nothing is clipped, only recorded.
        if (scissorDepth > 0) scissorDepth--;
        drawn.add("scissor off");
    }
    public void m_280588_(int x0, int y0, int x1, int y1) { enableScissor(x0, y0, x1, y1); }
    public void m_280618_() { disableScissor(); }

    private int text(Font font, Object text, int x, int y, int color, boolean shadow, boolean centred) {
        String s = Font.plain(text);
        int w = font == null ? s.length() * Font.CHAR_WIDTH : font.width(s);
        int left = centred ? x - w / 2 : x;
        drawn.add(String.format("text \"%s\" at %d,%d colour #%08X%s", s, left, y, color, shadow ? " shadow" : ""));
        return left + w;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return text(font, text, x, y, color, shadow, false); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return text(font, text, x, y, color, shadow, false); }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true, true); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true, true); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color, shadow); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text, x, y, color, shadow); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text, x, y, color); }
}
