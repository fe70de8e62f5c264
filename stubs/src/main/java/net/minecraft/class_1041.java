// Stand-in for the Minecraft type class_1041 (Window) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1041 {
    public int width = 1708;
    public int height = 960;
    public int guiScale = 2;

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }
}
