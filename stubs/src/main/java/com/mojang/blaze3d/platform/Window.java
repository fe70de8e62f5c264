// Stand-in for Blaze3D's com.mojang.blaze3d.platform.Window, not the real class: holds only what this mod calls
// plus a size setter for a launcher.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScale = 2;

    public Window(int width, int height) { this.width = width; this.height = height; }

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}
