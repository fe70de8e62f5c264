// Stand-in for Minecraft's net.minecraft.client.MainWindow (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client;

public class MainWindow {
    private int width;
    private int height;
    private int guiScale = 2;

    public MainWindow(int width, int height) { this.width = width; this.height = height; }

    public int func_198105_m() { return width; }   // getWidth
    public int func_198083_n() { return height; }  // getHeight
    public int func_198107_o() { return (int) Math.ceil(width / (double) guiScale); }  // scaled width
    public int func_198087_p() { return (int) Math.ceil(height / (double) guiScale); } // scaled height
}
