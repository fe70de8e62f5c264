// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (26.x), not the real class: holds only
// what this mod calls; every fill and text is recorded so a run can print it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor extends GuiGraphics {
    public GuiGraphicsExtractor() {}

    private GuiGraphicsExtractor(GuiGraphics target) { super(target.drawn, target.pose()); }

    /** The given graphics as an extractor drawing into the same record. */
    public static GuiGraphicsExtractor of(GuiGraphics graphics) {
        return graphics instanceof GuiGraphicsExtractor ? (GuiGraphicsExtractor) graphics : new GuiGraphicsExtractor(graphics);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { drawString(font, text, x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { drawString(font, text, x, y, color, shadow); }
    public void centeredText(Font font, String text, int x, int y, int color) { drawCenteredString(font, text, x, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text, x, y, color); }
}
